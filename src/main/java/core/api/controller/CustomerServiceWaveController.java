/*
 * Handles waiter-call records over a connection. Listing is paged with an opened filter. Creation
 * checks the call against its table, its optional order code and any unread duplicates, then saves
 * it and broadcasts NEW. Update marks a call as read by one app and broadcasts CLOSED. Every
 * failing check returns a status code before anything is stored or sent.
 */
package core.api.controller;

import core.connection.Connection;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.CustomerServiceWaveDao;
import core.data.mongo.TableDao;
import core.enums.EventType;
import core.kds.model.OpenedFilter;
import core.kds.model.PageRequest;
import core.messaging.Response;
import core.order.Order;
import core.order.OrderRead;
import core.order.Table;
import app.system.FormatUtils;
import org.json.JSONObject;

public class CustomerServiceWaveController implements RestResource {
  private final CustomerServiceWaveDao waveRepository = new CustomerServiceWaveDao();

  @Override
  public Response index(Connection conn, JSONObject data)  {
    return new PageRequest<>(OpenedFilter.class)
        .buildResponseFromJson(data, waveRepository);
  }

  /**
   * ✅ Criando chamado de garçom
   */
  @Override
  public Response store(Connection conn, JSONObject json)  {
    // A parse failure and an invalid call both answer 422, but with different messages, so a
    // malformed body can be told apart from a rejected one.
    OrderRead wave = new OrderRead();
    try {
      wave = (OrderRead) wave.fromJson2(json.toString());
      if (!wave.isValid()) {
        return new Response(422, "new customer_service_wave invalid");
      }
    } catch (Exception e) {
      e.printStackTrace();
      return new Response(422, "broken content");
    }

    // ✅ Verificando se Customer Wave já existe
    if (waveRepository.existsById(wave.getKey())) {
      return new Response(409, "Tentativa de duplicação. Confira seu histórico.");
    }

    // ✅ Validando Mesa
    Table table = new TableDao().findById(wave.getTableId());
    // A table id that matches no table ends creation with 404 before the app or code checks run.
    if (table == null) {
      return new Response(404, "table not found");
    }

    // ✅ Validando AppId
    if (!wave.getAppId().equals(table.getAppId())) {
      // Returns 707 when the app id on the call differs from the table's app id; equals is called
      // on the call's value.
      return new Response(707, "Mesa não vinculada a esse aplicativo.");
    }

    // ✅ Vinculando o nome da mesa
    wave.setTableName(table.getName());

    // ✅ Armazenando Comanda
    boolean isWaveCodeStored = false;
    // With a code, duplicates are checked per table and code, and the code must match an open
    // order on that table. Without one, only one unread call per table is allowed: a second
    // codeless call for the same table gets 705.
    if (wave.getCode() != null && !wave.getCode().isEmpty()) {
      // ✅ Verifica se Comanda já está armazenada como chamado de garçom
      isWaveCodeStored = waveRepository.hasUnreadForTableAndCode(wave.getTableId(), wave.getCode());
      if (isWaveCodeStored) {
        return new Response(705, "Já existe uma solicitação para esta comanda.");
      }

      // ✅ Verificando Comanda
      Order customerService = new CustomerServiceDao().findByIdAndTable(wave.getCode(), wave.getTableId());
      if (customerService == null) {
        return new Response(404, "customer service not found");
      }

      // ✅ Validando status da comanda
      if (!customerService.isOpen()) {
        return new Response(709, "Comanda já fechada.");
      }

      // ✅ vinculando a wave
      wave.setCustomerServiceId(customerService.getKey());
      wave.setCode(customerService.getCode());
    } else {
      // ✅ Verifica se Mesa já está armazenada como chamado de garçom
      isWaveCodeStored = waveRepository.hasUnreadForTable(wave.getTableId());
      if (isWaveCodeStored) {
        return new Response(705, "Já exite uma solicitação para esta mesa.");
      }
    }

    // ✅ Armazenando chamado
    waveRepository.upsertWave(wave.markAsRead());

    // ✅ Emitindo evento via socket
    wave.sendUpdate(conn.getId(), EventType.NEW.toString());
    return new Response(201, new JSONObject().put("data", new JSONObject(wave.toJson4())));
  }

  /**
   * Atualizando chamado de garçom
   */
  @Override
  public Response update(Connection conn, JSONObject json)  {
    // ✅ Validando dados
    if (json.optString("unique_id").isEmpty()) {
      return new Response(422, "required unique_id");
    }
    // optInt returns 0 for a missing or non-numeric value, so a zero id is treated the same as an
    // absent one.
    if (json.optInt("app_read_id") == 0) {
      return new Response(422, "required app_read_id");
    }
    if (json.optString("app_read_name").isEmpty()) {
      return new Response(422, "required app_read_name");
    }
    if (json.optInt("seller_read_id") == 0) {
      return new Response(422, "required seller_read_id");
    }
    if (json.optString("seller_read_name").isEmpty()) {
      return new Response(422, "required seller_read_name");
    }

    // ✅ Verificando chamado
    OrderRead wave = waveRepository.findById(json.getString("unique_id")); // customer_service_wave_id
    // ✅ Validando existência
    if (wave == null) {
      return new Response(404, "customer service wave not found");
    }
    // ✅ Já visualizado
    if (wave.getReadAt() != null) {
      // A call that is already read answers 409 when the same app id asks again, and 706 when a
      // different app asks.
      if (wave.getAppReadId().equals(json.getInt("app_read_id"))) {
        return new Response(409, "Tentativa de duplicação. Confira seu histórico.");
      }
      return new Response(706, "Operação já realizada por outro aplicativo.");
    }

    // ✅ Preenchendo dados
    wave.setAppReadId(json.getInt("app_read_id"));
    wave.setAppReadName(json.getString("app_read_name"));
    wave.setSellerReadId(json.getInt("seller_read_id"));
    wave.setSellerReadName(json.getString("seller_read_name"));
    // The read time is set last, and its presence is what later requests check to detect an
    // already-read call.
    wave.setReadAt(FormatUtils.nowDateTimeMillis());

    // The CLOSED event is emitted only after updateWave has run.
    waveRepository.updateWave(wave);
    // ✅ Emitindo evento via socket
    wave.sendUpdate(conn.getId(), EventType.CLOSED.toString());
    return new Response(200, new JSONObject().put("data", new JSONObject(wave.toJson4())));
  }
}
