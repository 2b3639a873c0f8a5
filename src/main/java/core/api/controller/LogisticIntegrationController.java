package core.api.controller;

import app.system.FormatUtils;
import core.data.mongo.SaleDao;
import core.invoice.model.Sale;
import core.logistics.LogisticsIntegration;
import core.logistics.LogisticsIntegrationFactory;
import core.messaging.Response;
import exceptions.NotFoundException;
import exceptions.ValidationException;

/**
 * Consulta à integração logística de um pedido: disponibilidade de entrega pela integração
 * informada em "source_logistic" ou, sem ela, o rastreio da entrega já enviada
 */
public class LogisticIntegrationController extends BaseController {

    @Override
    public Response show(String saleId) throws Exception {
        Sale sale = new SaleDao().findById(saleId);

        if (sale == null) {
            throw new NotFoundException("sale");
        }

        String source = data().optString("source_logistic");
        boolean tracking = FormatUtils.isEmptyText(source);

        if (tracking) {
            source = sale.getSourceLogistic();
        }

        if (FormatUtils.isEmptyText(source)) {
            throw new ValidationException("Pedido sem integração logística.");
        }

        LogisticsIntegration integration = LogisticsIntegrationFactory.createIntegration(source);

        return jsonResponse(tracking ? integration.fetchTracking(sale, data()) : integration.fetchAvailability(sale, data()));
    }
}
