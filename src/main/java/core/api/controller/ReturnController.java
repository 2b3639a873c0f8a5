/*
 * Lists devolutions with a POS-status filter and records new ones. store runs inside
 * ThrowingRunner: it checks that the POS status exists and is open, stamps the creation time,
 * rejects duplicate ids, requires a cloud connection and runs the devolution job. It then adds the
 * devolution to the POS status, starts printing and responds with its JSON. Each failing check
 * throws ValidationException before anything is stored.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.async.ReturnPrintThread;
import core.data.mongo.PointOfSalesDevolutionRepository;
import core.invoice.model.Devolution;
import core.jobs.api.DevolutionStoreJob;
import core.kds.model.PosStatusFilter;
import core.data.model.pos.PosStatus;
import core.sync.runner.ThrowingRunner;
import app.system.ApiClient;
import app.system.FormatUtils;
import exceptions.ValidationException;

public class ReturnController extends ResourceController<Devolution, PointOfSalesDevolutionRepository> {

  @Override
  @MethodHandler(processor = PosStatusFilter.class)
  public core.messaging.Response index() throws Exception {
    return jsonResponse(paginate());
  }

  @Override
  @MethodHandler(processor = Devolution.class)
  public void store() throws Exception {
    ThrowingRunner.run(() -> {
      final Devolution devolution = (Devolution) request();
      final PosStatus posStatus = repository().getPointOfSaleRepository().findPosStatus(devolution.getPosStatusId());

      // ✅ Validando PdvStatus
      if (posStatus == null) {
        throw new ValidationException("pos status not found");
      }
      if (posStatus.getClosedAt() != null) {
        throw new ValidationException("Esse PDV já está fechado.");
      }

      // ✅ Setando Data de Criação
      devolution.setCreatedAt(FormatUtils.nowDateTimeMillis());

      if (repository().existsByUniqueId(devolution.getKey())) {
        throw new ValidationException("Devolução duplicada.");
      }

      if (!ApiClient.isConnected()) {
        throw new ValidationException("Servidor sem conexão com a nuvem.");
      }

      // ✅ Executando Job - Devoluções
      if (!new DevolutionStoreJob(devolution).run()) {
        throw new ValidationException("Houve um erro ao tentar realizar a devolução.");
      }

      // ✅ Adicionando Devoluções
      repository().addDevolution(posStatus, devolution);

      // ✅ Imprime Devolução
      new ReturnPrintThread(devolution, client().getSocket()).start();

      jsonResponse(devolution.toJson4());
    });
  }
}
