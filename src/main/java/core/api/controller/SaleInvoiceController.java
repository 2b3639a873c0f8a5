/*
 * Issues and cancels fiscal invoices for sales. index checks the request and refuses sales whose
 * delivery, TAP or consignment state forbids invoicing. It then chooses between an online
 * software-house job and a local SAT/offline job, falling back to the offline job when there is no
 * internet. On success it can print the receipt at a resolved print point, and it returns the
 * message, fiscal status and invoice JSON. destroy cancels an existing invoice through the SAT
 * handler built for the sale and stores the updated invoice. Malformed requests answer 400 and
 * business conflicts answer 409.
 */
package core.api.controller;

import app.system.ApiClient;
import app.system.FormatUtils;
import core.async.SalePrintThread;
import core.connection.Connection;
import core.application.Application;
import core.config.model.SaleRequest;
import core.config.model.Terminal;
import core.invoice.model.FiscalInvoice;
import core.invoice.model.Sale;
import core.data.model.pos.PointOfSale;
import core.printer.model.PrintPoint;
import core.beerpass.net.StoreSetup;
import core.data.mongo.AppDao;
import core.data.mongo.AppSessionDao;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.PrintPointDao;
import core.data.mongo.SaleDao;
import core.fiscal.AbstractTaxCalculator;
import core.fiscal.SatException;
import core.fiscal.SatHandlerFactory;
import core.jobs.SaleInvoiceOfflineJob;
import core.jobs.api.SaleInvoiceJob;
import core.messaging.Response;
import core.queue.QueueSupervisor;
import core.receipt.SaleInvoiceReceipt;
import exceptions.ApiException;

import org.json.JSONObject;

public class SaleInvoiceController implements RestResource
{
    /**
     * Used only by destroy to write the updated invoice. Sale lookups create their own SaleDao.
     */
    private SaleDao saleRepository = new SaleDao();
    
    @Override
    public Response index(Connection connection, JSONObject requestBody) throws Exception
    {
        SaleRequest saleRequest = new SaleRequest();
        
        try
        {
            // A parse exception maps to 400 "broken content" and an invalid request to 400
            // "invalid invoice authentication".
            saleRequest = saleRequest.fromJson2(requestBody.toString());
            
            if (!saleRequest.isValid())
            {
                return new Response(400, "invalid invoice authentication");
            }
        }
        
        catch (Exception exception)
        {
            exception.printStackTrace();
            
            return new Response(400, "broken content");
        }
        
        Sale sale = new SaleDao().findById(saleRequest.getSaleId());
        
        if (sale == null)
        {
            return new Response(400, "sale not found");
        }
        
        // Invoicing waits until the order is finished. It is refused while an external-delivery
        // sale has not been received offline, or while deliveryEndAfter is set.
        if ((sale.needsExternalDelivery() && !sale.isReceivedOffline()) || sale.isDeliveryEndAfter())
        {
            return new Response(409, "Não é possível emitir a nota fiscal sem finalizar o pedido.");
        }

        // A sale with a non-empty TAP source can be invoiced only if it is a consumption or
        // confirmed-automatic TAP sale.
        if (sale.getSourceTap() != null && !sale.getSourceTap().isEmpty() && !sale.isConsumptionTap() && !sale.isConfirmAutomaticTap())
        {
            return new Response(409, "Não é possivel emitir nota fiscal da integração TAP que não for consumo.");
        }
        
        // A consigned sale needs a consigned order id before it can be invoiced.
        if (sale.isFlgConsigned() && FormatUtils.isEmptyText(sale.getConsignedOrderId()))
        {
            return new Response(409, "Não é possivel emitir de NFCe para pedido consignado");
        }

        // The request's SAT id and app id override the sale's values in memory only. They feed the
        // handler choice and the offline job below.
        if (saleRequest.getSatId() != null && !saleRequest.getSatId().isEmpty())
        {
            sale.setSatId(saleRequest.getSatId());
        }
        
        if (saleRequest.getAppId() != null)
        {
            sale.setAppId(saleRequest.getAppId());
        }
        
        // A consigned sale always goes online. If invoice_online is present, the online route
        // needs that flag true, a store setup with an online invoice series and no SAT id on the
        // sale. For example, invoice_online true with a SAT id on the sale gives false and the
        // offline job. Without the key, the online route is used when no SAT handler can be built
        // for the sale.
        Boolean useSoftwareHouse;
        
        try
        {
            Terminal currentTerminal = new AppSessionDao().findCurrent();
            StoreSetup storeSetup = currentTerminal == null ? null : currentTerminal.getGeneralSetting();
            
            if (sale.isFlgConsigned())
                useSoftwareHouse = true;
            else if (requestBody.has("invoice_online"))
                useSoftwareHouse = requestBody.optBoolean("invoice_online") && storeSetup != null && storeSetup.isOnlineInvoiceSerie() && FormatUtils.isEmptyText(sale.getSatId());
            else
                useSoftwareHouse = new SatHandlerFactory().createHandler(sale) == null;
        }
    
        catch (SatException exception)
        {
            exception.printStackTrace();
            
            // A SatException from building the handler becomes a 409 carrying its own message.
            return new Response(409, exception.getMessage());
        }
        
        FiscalInvoice fiscalInvoice = null;
        boolean requestFinished = false;
        boolean reprint = false;
        String message = null;
        
        if (useSoftwareHouse)
        {
            // With no existing invoice and no connection, the online job is skipped.
            // requestFinished then sends control into the offline block, and this message is kept
            // as the preferred error text.
            if (sale.getInvoice() == null && !ApiClient.isConnected())
            {
                message = "Não conseguimos emitir a nota fiscal porque não há conexão com a internet.";
                requestFinished = true;
            }
            
            else
            {
                new QueueSupervisor();
                // The job runs on this thread. A null invoice returns 409 with the job's message,
                // sefaz_error and unsynchronized_sale, and no offline attempt follows.
                SaleInvoiceJob job = new SaleInvoiceJob(saleRequest.getSaleId());
                job.setSleep(saleRequest.isSleep());
                job.run();

                if (job.getInvoice() == null)
                {        
                    JSONObject responseJson = new JSONObject();
                    responseJson.put("message", job.getMessage());
                    responseJson.put("sefaz_error", job.isSefazError());
                    responseJson.put("unsynchronized_sale", job.isUnsynchronized());
                    
                    return new Response(409, responseJson);
                }
                
                message = job.getMessage();
                fiscalInvoice = job.getInvoice();
                reprint = job.isReprint();
            }
        }

        // The offline job runs when SAT was chosen, or when the online route was skipped for lack
        // of internet.
        if (!useSoftwareHouse || requestFinished)
        {
            SaleInvoiceOfflineJob job = new SaleInvoiceOfflineJob(saleRequest.getSaleId(), sale.getSatId(), sale.getAppId());
            job.setSocket(connection.getSocket());
            
            try
            {
                // An ApiException is rethrown to the caller unchanged. Any other exception becomes
                // a generic 409.
                job.run();
            }
            
            catch (ApiException exception)
            {
                throw exception;
            }
            
            catch (Exception exception)
            {
                exception.printStackTrace();
                
                return new Response(409, "Houve um erro ao tentar gerar o cupom.");
            }

            if (job.getInvoice() == null)
            {
                // When the online route was skipped and the request asks for a fallback, a manager
                // report is printed on this connection's socket before the 409. The reply prefers
                // the earlier no-internet message over the job's own.
                if (requestFinished && saleRequest.isFallback())
                {
                    new SalePrintThread(sale).setSocket(connection.getSocket()).printManagerReport();
                }
                
                return new Response(409, FormatUtils.isEmptyText(message) ? job.getMessage() : message);
            }
            
            message = job.getMessage();
            fiscalInvoice = job.getInvoice();
            reprint = job.isReprint();
        }

        if (FormatUtils.isNull(fiscalInvoice))
        {
            return new Response(409, "Houve um erro ao tentar gerar o cupom.");
        }

        // The invoice is set on the in-memory sale used for the receipt. This method does not save
        // the sale.
        sale.setInvoice(fiscalInvoice);

        if (saleRequest.isPrint())
        {
            PrintPoint printPoint = null;
            // The app id comes from the request, or from the sale when the request has none.
            Application application = new AppDao().findOrNew(saleRequest.getAppId() == null ? sale.getAppId() : saleRequest.getAppId());
            
            // An explicit print point id is first passed through the application's redirect and
            // then must be active. Otherwise the POS found by POS status gives a redirected print
            // point, which must exist and be supported. Each problem is appended to the message
            // and does not fail the request.
            if (saleRequest.getPrintPointId() != null && !saleRequest.getPrintPointId().isEmpty())
            {
                saleRequest.setPrintPointId(application.resolveRedirect(saleRequest.getPrintPointId()));

                printPoint = new PrintPointDao().findActive(saleRequest.getPrintPointId());

                if (printPoint == null)
                {
                    message += " Ponto de impressão não encontrado.";
                }
            }
            
            else if (saleRequest.getPosStatusId() != null)
            {
                PointOfSale pointOfSale = new PointOfSaleRepository().findPointOfSaleByPosStatusId(saleRequest.getPosStatusId());

                if (pointOfSale == null)
                {
                    message += " PDV não encontrado.";
                }

                else {
                    pointOfSale.setPrintPointId(application.resolveRedirect(pointOfSale.getPrintPointId()));

                    printPoint = pointOfSale.getPrintPoint();

                    if (printPoint == null)
                    {
                        message += " PDV sem ponto de impressão configurado.";
                    }

                    else if (!printPoint.isSupported())
                    {
                        message += " Ponto de impressão com fabricante inválido.";
                    }
                }
            }

            Terminal terminal = new AppSessionDao().findCurrent();

            // A receipt is printed only when there is a print point and a current terminal, and
            // the invoice is transmitted or in contingency.
            if (printPoint != null && terminal != null && fiscalInvoice.isTransmittedOrContingency())
            {
                new SaleInvoiceReceipt(terminal, printPoint, sale, reprint, connection.getSocket()).execute();
            }
        }
        
        JSONObject responseJson = new JSONObject();
        responseJson.put("message",        message);
        responseJson.put("fiscal_status",  fiscalInvoice.getFiscalStatus());
        responseJson.put("invoice",        new JSONObject(fiscalInvoice.toJson4()));
        
        return new Response(200, responseJson);
    }

    @Override
    public Response destroy(Connection connection, JSONObject requestBody)
    {
        // The same parsing and validation as index, returning the same 400 responses.
        SaleRequest saleRequest = new SaleRequest();
        
        try
        {
            saleRequest = saleRequest.fromJson2(requestBody.toString());
            
            if (!saleRequest.isValid())
            {
                return new Response(400, "invalid invoice authentication");
            }
        }
        
        catch (Exception exception)
        {
            exception.printStackTrace();
            
            return new Response(400, "broken content");
        }

        Sale sale = new SaleDao().findById(saleRequest.getSaleId());

        if (sale == null)
        {
            return new Response(400, "sale not found");
        }
        
        // Cancelling needs an invoice already on the sale.
        if (sale.getInvoice() == null)
        {
            return new Response(409, "Venda sem nota fiscal.");
        }
        
        try
        {
            // With no handler for the sale's configuration there is nothing to cancel through, so
            // the request answers 409.
            AbstractTaxCalculator handler = new SatHandlerFactory().createHandler(sale);

            if (handler == null)
            {
                return new Response(409, "Conflito de configurações.");
            }
            
            handler.setSocket(connection.getSocket());
            
            // The print flag is passed to the handler. A false result means cancellation failed.
            // On success the handler's sale data becomes the sale's invoice.
            if (!handler.process(saleRequest.isPrint(), null))
            {
                return new Response(409, "Houve um erro ao cancelar o cupom fiscal.");
            }
            
            sale.setInvoice(handler.getSaleData());
        }
        
        catch (SatException exception)
        {
            exception.printStackTrace();
            
            return new Response(409, exception.getMessage());
        }
        
        catch (Exception exception)
        {
            exception.printStackTrace();
            
            return new Response(400, "error cancel invoice");
        }
        
        // Persisted only after every check and the handler succeed, through the shared repository.
        saleRepository.updateInvoice(sale.getKey(), sale.getInvoice());
        
        JSONObject responseJson = new JSONObject();
        responseJson.put("message",        sale.getInvoice().getMessage());
        responseJson.put("fiscal_status",  sale.getInvoice().getFiscalStatus());
        responseJson.put("invoice",        new JSONObject(sale.getInvoice().toJson4()));
        
        return new Response(200, responseJson);
    }
}
