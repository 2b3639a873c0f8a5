/*
 * Handles closing of POS sessions over a connection, using posStatusDao and savePos from
 * PosStatusHandler. Listing returns sales summaries for one POS status, optionally limited to its
 * user. store closes an open POS status with a dynamic closing and a report. update replaces the
 * closing values, approves the closing, or both, unless it is already approved. Both writes run
 * inside ResponseRunner.call.
 */
package core.api.controller;

import core.config.model.PosSync;
import core.config.model.Terminal;
import core.connection.Connection;
import core.data.mongo.AppSessionDao;
import core.messaging.Response;
import core.data.model.pos.DynamicClosing;
import core.data.model.pos.PosStatus;
import core.sync.runner.ResponseRunner;
import app.system.FormatUtils;
import exceptions.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PosStatusController extends PosStatusHandler {
  /**
   * Dados do POS
   */
  private final Terminal config = new AppSessionDao().findCurrent();

  @Override
  public Response index(Connection conn, JSONObject data) throws Exception {
    // The id must be present, non-null and non-empty in its string form; failing any of these
    // answers 400.
    if (!data.has("pos_status_id") || data.isNull("pos_status_id") || data.get("pos_status_id").toString().isEmpty()) {
      return new Response(400, "required pos status");
    }

    PosStatus posStatus = this.posStatusDao.findPosStatus(data.getString("pos_status_id"));
    if (FormatUtils.isNull(posStatus)) {
      return new Response(409, "PDV não encontrado.");
    }

    // ✅ Resgata os dados
    String userId = data.optBoolean("closing_by_user") ? posStatus.getUserId() : null;
    List<Object> docs = new ArrayList<>();

    for (DynamicClosing closing : this.posStatusDao.listSalesSummaries(posStatus.getKey(), userId)) {
      docs.add(new JSONObject(closing.toPrettyJson()));
    }

    return new Response(200, new JSONObject().put("data", docs));
  }

  /**
   * Adição do fechamento dinâmico
   */
  @Override
  public Response store(Connection conn, JSONObject data) throws Exception {
    return ResponseRunner.call(() -> {
      // ✅ Processando requisição
      final PosSync posSync;
      try {
        posSync = new PosSync().fromJson2(data.toString());
        if (!posSync.isValid()) {
          return new Response(409, "Dados inválidos.");
        }
      } catch (Exception e) {
        e.printStackTrace();
        return new Response(400, "broken content");
      }

      // ✅ Verificando POS Status
      if (!this.posStatusDao.hasOpenPosStatus(posSync.getPosStatusId())) {
        return new Response(409, "Esse PDV já está fechado.");
      }

      // ✅ Verificando Status POS Status
      final PosStatus posStatus = this.posStatusDao.findPosStatus(posSync.getPosStatusId());
      if (posStatus == null) {
        return new Response(400, "pos status not found");
      }

      // ✅ Adicionando dados do fechamento dinâmico
      posStatus.setDynamicClosing(posSync.getDynamicClosing());
      if (!posStatus.isValid()) {
        return new Response(409, "Dados inválidos.");
      }

      // ✅ Montando informações do pdv status para fechamento
      posStatus.setReport(this.posStatusDao.getPosReport(posStatus.getKey()));
      posStatus.setPending(false);
      posStatus.setClosedAt(FormatUtils.nowDateTimeMillis());
      posStatus.setUserId(posSync.getUserId());

      if (!FormatUtils.isNull(posSync.getConfig())) {
        posStatus.setSplitMode(posSync.getConfig().getClosingFormName());
      }

      // An ApiException from savePos returns its own response, and any other exception becomes 400
      // with its message.
      try {
        // ✅ Fechando pdv
        this.savePos(conn.getSocket(), posStatus);
      } catch (ApiException e) {
        return e.getResponse();
      } catch (Exception e) {
        e.printStackTrace();
        return new Response(400, e.getMessage());
      }

      final JSONObject json = new JSONObject().put("data", new JSONObject(posStatus.toPrettyJson()));
      return new Response(200, json);
    });
  }

  @Override
  public Response update(Connection conn, JSONObject data) throws Exception {
    return ResponseRunner.call(() -> {
      // ✅ Processando requisição
      final PosSync posSync;
      try {
        posSync = new PosSync().fromJson2(data.toString());
        if (!posSync.isValid()) {
          return new Response(409, "Dados inválidos.");
        }
      } catch (Exception e) {
        e.printStackTrace();
        return new Response(400, "broken content");
      }

      // ✅ Verificando Status POS Status
      final PosStatus posStatus = this.posStatusDao.findPosStatus(posSync.getPosStatusId());
      if (FormatUtils.isNull(posStatus)) {
        return new Response(400, "pos status not found");
      }

      // ✅ Verificando fechamento dinâmico (já aprovado)
      if (posStatus.isApproved()) {
        return new Response(409, "Esse PDV já está aprovado.");
      }

      // isUpdateValues and isApproved are checked independently, so one request can both replace
      // the closing values and approve them.
      if (posSync.isUpdateValues()) {
        // ✅ Adicionando dados do fechamento dinâmico
        posStatus.setDynamicClosing(posSync.getDynamicClosing());
        if (!posStatus.isValid()) {
          return new Response(409, "Dados inválidos.");
        }
        // ✅ Montando informações do pdv status para fechamento
        posStatus.setReferenceStatus(posStatus);
        posStatus.setReport(this.posStatusDao.getPosReport(posStatus.getKey()));
        posStatus.setPending(false);
      }

      if (posSync.isApproved()) {
        // ✅ Aprovação
        posStatus.setApprovedBy(posSync.getUserId());
        posStatus.setApprovedName(posSync.getUserName());
        posStatus.setApprovedAt(FormatUtils.nowDateTimeMillis());

        // ✅ Confirmando fechamento
        posStatus.setClosedAt(posStatus.getCreatedAt());
        posStatus.setReopen(false);
      }

      try {
        // ✅ Fechando pdv
        this.savePos(conn.getSocket(), posStatus);
      } catch (ApiException e) {
        return e.getResponse();
      } catch (Exception e) {
        e.printStackTrace();
        return new Response(400, e.getMessage());
      }

      final JSONObject json = new JSONObject().put("data", new JSONObject(posStatus.toPrettyJson()));
      return new Response(200, json);
    });
  }
}
