/*
 * Records and lists point-of-sale income entries. Index runs a paging job and returns each entry
 * as JSON. Store checks for a duplicate key, an open register status and a cloud connection before
 * recording anything. It then adds the income locally, sends the entry through the receive job,
 * and undoes the local addition if that job fails. Only after success does it print a receipt and
 * notify the client of the status change.
 */
package core.api.controller;

import app.system.ApiClient;
import app.system.MessageSender;
import core.annotations.MethodHandler;
import core.async.ReceiptPrintThread;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.PointOfSalesIncomeRepository;
import exceptions.NotFoundException;
import exceptions.ValidationException;
import core.jobs.api.IncomeIndexJob;
import core.jobs.api.IncomeReceiveJob;
import core.kds.model.InvoiceFilter;
import core.kds.model.PageRequest;
import core.messaging.Response;
import core.data.model.pos.BillingEntry;
import core.data.model.pos.PosStatus;

import static app.system.FormatUtils.isEmptyText;
import static app.system.FormatUtils.isNull;

/**
 * Controller para entrada de recebimentos de vendas em PDV
 */
public class IncomeController extends BaseController {

    private final PointOfSalesIncomeRepository incomeRepository = new PointOfSalesIncomeRepository();

    private final PointOfSaleRepository posRepository = new PointOfSaleRepository();


    @Override
    @MethodHandler(processor = InvoiceFilter.class)
    public Response index() throws Exception {
        PageRequest<InvoiceFilter> request = request();

        IncomeIndexJob job = new IncomeIndexJob(request);
        // The job must run before its pager is read for the response.
        job.run();

        return jsonResponse(request.toPageJson(job.getPager(), BillingEntry::toJson4));
    }

    @Override
    @MethodHandler(processor = BillingEntry.class)
    public void store() throws Exception {
        BillingEntry entity = request();

        // Rejects a resubmitted entry whose key is already stored, before any state is changed.
        if (incomeRepository.hasIncome(entity.getKey())) {
            throw new ValidationException("Tentativa de duplicação. Confira seu histórico.");
        }

        PosStatus posStatus = posRepository.findPosStatus(entity.getPosStatusId());

        if (isNull(posStatus)) {
            throw new NotFoundException("pos status");
        }

        // A non-empty closing time marks the register as closed.
        if (!isEmptyText(posStatus.getClosedAt())) {
            throw new ValidationException("Esse PDV já está fechado.");
        }

        if (posStatus.getPosId() == null) {
            throw new ValidationException("Verifique a conexão de internet no servidor para realizar a operação.");
        }

        if (!ApiClient.isConnected()) {
            throw new ValidationException("Servidor sem conexão com a nuvem.");
        }

        incomeRepository.addIncome(posStatus, entity.getIncome());

        IncomeReceiveJob receiveJob = new IncomeReceiveJob(entity);

        if (!receiveJob.run()) {
            incomeRepository.removeIncome(posStatus, entity.getIncome());
            throw new ValidationException(receiveJob.getMessage());
        }

        // Printing runs on its own thread over the requesting client's socket, so store does not
        // wait for it.
        new ReceiptPrintThread(entity).setSocket(client().getSocket()).start();

        MessageSender.sendPosStatusUpdate(client().getId());
    }
}
