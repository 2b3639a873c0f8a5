/*
 * Receives a sale that was settled at a point of sale. store parses and checks the transaction
 * body, loads the POS status and hands both to receiveSale. receiveSale rejects closed sessions
 * and unknown, already received or incompatible sales. It then copies payments and device ids onto
 * the sale and persists the payment data. Finally it routes the sale: totem and ordinary sales are
 * queued on the "pos" queue and announced, while sales needing manager approval run a
 * customer-credit job inline and are saved again. Failures after parsing surface as validation
 * exceptions, not as 400 responses.
 */
package core.api.controller;

import app.system.FormatUtils;
import app.system.MessageSender;
import core.connection.Connection;
import core.config.model.SaleTransaction;
import core.invoice.model.Sale;
import core.data.model.pos.PosStatus;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.SaleDao;
import core.jobs.api.ReceiveSaleTotemJob;
import core.jobs.api.SaleCustomerCreditStoreJob;
import core.jobs.api.SaleStoreJob;
import core.messaging.Response;
import core.queue.JobSubmitter;
import core.sync.OrderManager;
import exceptions.ApiException;
import exceptions.ValidationException;
import exceptions.ValidationException2;

import org.json.JSONObject;

public class ReceiveSaleController implements RestResource
{   
    @Override
    public Response store(Connection connection, JSONObject requestBody) throws Exception
    {
        SaleTransaction transaction = new SaleTransaction();
        
        try
        {
            // Any parse exception maps to 400 "broken content". A parsed but invalid transaction
            // maps to 400 "invalid receive authentication".
            transaction = transaction.fromJson2(requestBody.toString());
        
            if (!transaction.isValid())
                return new Response(400, "invalid receive authentication");
        }
        
        catch (Exception exception)
        {
            exception.printStackTrace();
            
            return new Response(400, "broken content");
        }

        SaleDao           saleRepository           = new SaleDao();
        PointOfSaleRepository pointOfSaleRepository = new PointOfSaleRepository();
        
        // receiveSale calls getClosedAt on this status with no null check, so it needs a status
        // that was found.
        PosStatus posStatus = pointOfSaleRepository.findPosStatus(transaction.getPosStatusId());
        
        receiveSale(saleRepository, transaction, posStatus, connection.getId());
        
        return new Response(200, new JSONObject());
    }
    
    /**
     * Static, so it can be called without a controller. The sale is read through a new SaleDao,
     * but every write goes through the saleRepository that is passed in. The checks run in this
     * order: closed POS, missing sale, already received, then totem compatibility.
     */
    public static void receiveSale (SaleDao saleRepository, SaleTransaction transaction, PosStatus posStatus, String connectionId) throws ApiException
    {
        // A non-empty closedAt marks the POS session as closed. The method stops here, before the
        // sale is even looked up.
        if (!FormatUtils.isEmptyText(posStatus.getClosedAt()))
        {
            throw new ValidationException("Esse PDV já está fechado.");
        }
        
        Sale sale = new SaleDao().findById(transaction.getSaleId());
        
        if (sale == null)
        {
            throw new ValidationException("sale not found");
        }
        
        // receivedOffline is set to true further down, so a second receive of the same sale is
        // rejected here.
        if (sale.isReceivedOffline())
        {
            throw new ValidationException("Essa venda já foi recebida. Confira seu histórico.");
        }
        
        // A totem sale is accepted only when its sendToCloud flag is set.
        if (sale.isTotem() && !sale.isSendToCloud())
        {
            throw new ValidationException2("Venda totem não compatível.");
        }
        
        // An empty payment list keeps the sale's own payments and exchange. mergeCashPayments runs
        // in both cases.
        if (!transaction.getPayments().isEmpty())
        {
            sale.setExchange(transaction.getExchange());
            sale.setPayments(transaction.getPayments());
        }
        
        sale.mergeCashPayments();
        
        // The SAT, POS and app ids are filled only where the sale lacks them, so values already on
        // the sale win over the transaction's.
        if (FormatUtils.isEmptyText(sale.getSatId()))
        {
            sale.setSatId(transaction.getSatId());
        }
        
        if (FormatUtils.isEmptyText(sale.getPosId()))
        {
            sale.setPosId(transaction.getPosId());
        }
        
        if (FormatUtils.isNull((Object) sale.getAppId()))
        {
            sale.setAppId(transaction.getAppId());
        }
        
        // These fields are overwritten and persisted before any branch runs. A validation
        // exception thrown later in the manager-approval branch therefore leaves them saved.
        sale.setPosStatusId       (transaction.getPosStatusId());
        sale.setReceivedOffline   (true);
        sale.setDeliveryEndAfter  (Boolean.FALSE);
        sale.setSale              (true);
        saleRepository.updatePaymentData(sale);

        // Totem sales are queued by key on the "pos" queue. A status update is then sent to this
        // connection, and the order is pushed to the POS order stream.
        if (sale.isTotem())
        {
            new JobSubmitter(new ReceiveSaleTotemJob(sale.getKey()), "pos");
            MessageSender.sendPosStatusUpdate(connectionId);
            OrderManager.pushPosOrder(sale.getPosStatusDetailInfo());
        }
        
        else if (sale.requiresManagerApproval())
        {
            // Manager approval needs an online POS and a cloud connection. Either check failing
            // stops the method after the payment data is already stored.
            if (posStatus.isOffline())
            {
                throw new ValidationException("Verifique a conexão de internet no servidor para realizar a operação.");
            }
   
            FormatUtils.requireCloudConnection();
            
            // The sale's POS status id is swapped for the loaded status's id while the credit job
            // is built, then restored on the sale the job returns. The job's sale replaces the
            // local reference, so whatever the job changed is what gets saved.
            String posStatusId = sale.getPosStatusId();
            sale.setPosStatusId(posStatus.getId());
            
            SaleCustomerCreditStoreJob job = new SaleCustomerCreditStoreJob(sale);
            
            sale = job.getSale();
            sale.setPosStatusId(posStatusId);
            
            saleRepository.saveSale(sale.stampUpdate());
        }
        
        else
        {            
            // Ordinary sales are queued with both the key and a deep JSON snapshot, then announced
            // like totem sales.
            new JobSubmitter(new SaleStoreJob(sale.getKey(), sale.toDeepJson()), "pos");
            MessageSender.sendPosStatusUpdate(connectionId);
            OrderManager.pushPosOrder(sale.getPosStatusDetailInfo());
        }
    }
}
