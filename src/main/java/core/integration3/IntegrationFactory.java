/*
 * Picks the tap integration from the current session's settings and runs operations against it.
 * getIntegration maps the configured source string to a concrete IntegrationBase and hands it the
 * config; runIntegration checks that an integration exists and, when a source is given, that it
 * matches, before invoking the callback. The public sale, order, credit and customer methods each
 * wrap the matching IntegrationBase call; the cancel and confirm methods pass the source stored on
 * the sale or sheet, while the others use whatever is configured.
 */
package core.integration3;

import app.system.FormatUtils;
import core.beerpass.BeerpassIntegration;
import core.beerpass.net.PosIntegration;
import core.data.mongo.AppSessionDao;
import core.easychop.EasychopIntegration;
import core.integration3.enjoyit.SyncService;
import core.integration4.ItapIntegration;
import core.invoice.model.Sale;
import core.invoice.model.SaleCancellation;
import core.kds.model.DataSource;
import core.kds.model.PageRequest;
import core.kds.model.TextPageFilter;
import core.data.model.customer.Customer;
import core.data.model.customer.CustomerCredit;
import core.order.Order;
import core.order.OrderSheet;
import core.tapp.MyTappIntegration;
import exceptions.ApiException;
import exceptions.ApplicationCheckException;
import exceptions.ValidationException;
import functional.Callback;

public class IntegrationFactory {
    public IntegrationFactory() {
    }

    /**
     * Returns null when no tap settings exist or the source is none of the five listed; otherwise
     * the instance receives the config before being returned, which IntegrationBase needs for
     * every operation.
     */
    public IntegrationBase<?,?> getIntegration() {
        IntegrationBase<?, ?> base=null;
        PosIntegration config=new AppSessionDao().currentSettings().getTapSettings();
        if(config==null) return null;
        switch (config.getSource()){
            case "EASYCHOPP":
                base=new EasychopIntegration();
                break;
            case "MYTAPP":
                base=new MyTappIntegration();
                break;
            case "BEERPASS":
                base=new BeerpassIntegration();
                break;
            case "ITAP":
                base=new ItapIntegration();
                break;
            case "ENJOY":
                base=new SyncService();
                break;
        }
        if(base==null) return null;
        base.setConfig(config);
        return base;
    }

    public boolean runIntegration(String source, Callback<IntegrationBase<?,?>> callback) throws ApiException {
        IntegrationBase<?, ?> base=getIntegration();
        // No integration and no source returns false without calling back; a source with no
        // integration or a different one throws ValidationException, e.g. a sale tagged "MYTAPP"
        // while "BEERPASS" is configured; otherwise the callback runs and true is returned.
        if(FormatUtils.isNull(base) && FormatUtils.isEmptyText(source)) return false;
        if(!FormatUtils.isEmptyText(source) && (FormatUtils.isNull(base) || !source.equals(base.getConfig().getSource())) ){
            throw new ValidationException(String.format("Integra\u00e7\u00e3o %s não encontrada.",source));
        }
        try {
            callback.accept(base);
            return true;
        }catch (ApiException ex){
            ex.printStackTrace();
            throw ex;
        }catch (Exception e){
            e.printStackTrace();
            throw new ApplicationCheckException("error integration tap");
        }
    }

    public boolean runAnyIntegration(Callback<IntegrationBase<?,?>> callback) throws ApiException {
        return runIntegration(null, callback);
    }

    public DataSource<Sale, TextPageFilter> listSales(PageRequest<TextPageFilter> request) throws Exception {
        // The one-element array lets the lambda hand back its result; it stays null when no
        // integration is configured.
        DataSource<Sale, TextPageFilter>[] sales=new DataSource[]{null};
        runAnyIntegration(  integrationBase -> sales[0]=integrationBase.listCustomers(request));
        return sales[0];
    }

    public boolean sendSale(Sale sale) throws ApiException {
        return runAnyIntegration(  integrationBase -> integrationBase.createSale(sale));
    }

    public void cancelSale(Sale sale, SaleCancellation cancellation) throws ApiException {
        // Passes the source stamped on the sale by createSale, so a sale tagged with another
        // integration is rejected; an empty source falls back to the configured one.
        runIntegration(sale.getSourceTap(),  integrationBase -> integrationBase.cancelSale(sale, cancellation));
    }

    public void confirmSale(Sale sale) throws ApiException {
        runIntegration(sale.getSourceTap(),  integrationBase -> integrationBase.confirmSale(sale));
    }

    public boolean syncCredit(CustomerCredit credit) throws ApiException {
        return runAnyIntegration(  integrationBase -> integrationBase.syncCredit(credit));
    }

    public boolean registerCustomer(Customer customer) throws ApiException {
        return runAnyIntegration(  integrationBase -> integrationBase.registerCustomer(customer));
    }

    public boolean createOrder(Order order, OrderSheet response) throws ApiException {
        return runAnyIntegration(  integrationBase -> integrationBase.createOrder(order, response));
    }

    public void cancelOrder(Order order, OrderSheet response) throws ApiException {
        runIntegration(response.getSourceTap(),  integrationBase -> integrationBase.cancelOrder(order, response));
    }

}
