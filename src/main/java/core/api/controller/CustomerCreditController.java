/*
 * Lists a customer's credit history and records new credit transactions. index parses a date-range
 * page request and reads history from the active integration when there is one, otherwise through
 * CustomerCreditHistoryIndexJob. store rejects duplicate keys, stamps the server time and
 * refreshed balance, and checks that the point of sale is open unless the credit is
 * integration-only. It then either saves locally and queues the cloud job, or runs that job
 * synchronously and saves only on success. A stored credit starts a print thread on the client's
 * socket and sends a POS status update.
 */
package core.api.controller;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;
import app.system.MessageSender;
import core.async.PrintThread;
import core.connection.Connection;
import core.data.mongo.CustomerCreditRepository;
import core.data.mongo.PointOfSaleRepository;
import core.integration3.IntegrationBase;
import core.integration3.IntegrationException;
import core.integration3.IntegrationFactory;
import core.jobs.api.CustomerCreditHistoryIndexJob;
import core.jobs.api.CustomerCreditStoreJob;
import core.kds.model.DateRangeFilter;
import core.kds.model.PageRequest;
import core.messaging.Response;
import core.data.model.customer.CustomerCredit;
import core.data.model.pos.PosStatus;
import core.queue.JobSubmitter;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class CustomerCreditController implements RestResource {

    private final PointOfSaleRepository posRepository = new PointOfSaleRepository();
    private final CustomerCreditRepository ledger = new CustomerCreditRepository();

    @Override
    public Response index(Connection client, JSONObject request) {
        // The key is camelCase customerId, and a missing value answers 400 before any parsing.
        String customerId = JsonUtils.getJSONString(request, "customerId");
        if (customerId == null) {
            return new Response(400, "broken content");
        }

        // load requests into pageRequest
        PageRequest<DateRangeFilter> pageRequest = new PageRequest<>(DateRangeFilter.class);
        // A request that fails to parse and a filter that fails isValid both answer 400.
        try {
            pageRequest = pageRequest.parseOrThrow(request.toString());
            if (!pageRequest.isValid())
                return new Response(400, "invalid customer history filter");
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(400, "broken content");
        }

        JSONObject data;

        // Integration errors answer 409 with their message. Any other failure, including in the
        // job path, answers 400.
        try {
            IntegrationBase integration = new IntegrationFactory().getIntegration();
            if (integration != null) {
                try {
                    var credits = integration.listCreditItems(customerId, pageRequest);
                    data = pageRequest.toPageJson(credits, CustomerCredit::toPrettyJson);
                } catch (IntegrationException e) {
                    e.printStackTrace();
                    return new Response(409, e.getMessage());
                }
            } else {
                CustomerCreditHistoryIndexJob index = new CustomerCreditHistoryIndexJob(customerId, pageRequest);
                if(!index.run())
                    return new Response(409, index.getMessage());
                data = pageRequest.toPageJson(index.getCustomerCredits(), CustomerCredit::toPrettyJson);
            }
        }catch (Exception e){
            e.printStackTrace();
            return new Response(400, "error customer credit history");
        }

        return new Response(200, data);
    }

    @Override
    public Response store(Connection client, JSONObject request) throws Exception {
        CustomerCredit credit;
        try {
            credit = (CustomerCredit) new CustomerCredit().fromJson2(request.toString());
            if (!credit.isValid())
                return new Response(400, "invalid customer credit");
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(400, "broken content");
        }

        // The duplicate check on the credit's key comes before any other work, so resending the
        // same credit answers 409 without touching balance or POS.
        if (ledger.exists(credit.getKey())) {
            return new Response(409, "Tentativa de duplicação. Confira seu histórico.");
        }
        // set date time of transaction
        credit.setTransactionDate(FormatUtils.formatDateTime(new Date(System.currentTimeMillis())));

        // get balance updated
        credit.refreshBalance();
        // posStatus stays null for integration-only credits, and the later branches must allow for
        // that.
        PosStatus posStatus = null;
        if (!credit.isIntegrationOnly()) {
            posStatus = posRepository.findPosStatus(credit.getPosId());
            if (posStatus == null) {
                return new Response(400, "pos status not found");
            }
            if (posStatus.getClosedAt() != null) {
                return new Response(409, "Esse PDV já está fechado.");
            }
        }

        // syncCredit runs before the mode is chosen. A false result is fatal only for
        // integration-only credits.
        boolean hasIntegration = new IntegrationFactory().syncCredit(credit);

        if (!hasIntegration && credit.isIntegrationOnly()) {
            return new Response(409, "Integração não encontrada.");
        }

        // With an integration and online off, the credit is saved, with posStatus possibly null,
        // and queued on "pos". Otherwise, with no integration or with online set, a POS with a
        // cloud id and a live cloud connection are required. Example: an integration-only credit
        // sent with online true has no posStatus and answers 409 here.
        if (hasIntegration && !credit.isOnline()) {
            ledger.save(posStatus,credit.toLedgerEntry());
            new JobSubmitter(new CustomerCreditStoreJob(credit), "pos");
        } else {//modo online
            if (posStatus == null || posStatus.getCloudId() == null) {
                return new Response(409, "Verifique a conexão de internet no servidor para realizar a operação.");
            } else if (!ApiClient.isConnected()) {
                return new Response(409, "Servidor sem conexão com a nuvem.");
            }

            CustomerCreditStoreJob job = new CustomerCreditStoreJob(credit);
            if (!job.run()) {
                return new Response(409, job.getMessage());// retorna mensagem da api online
            }
            ledger.save(posStatus,credit.toLedgerEntry());
        }
        // print pdv return
        new PrintThread(credit).setSocket(client.getSocket()).start();

        // Printing and the status update happen only after the credit was saved in either branch.
        MessageSender.sendPosStatusUpdate(client.getId());

        return new Response(201, new JSONObject().put("data", new JSONObject(credit.toPrettyJson())));
    }
}
