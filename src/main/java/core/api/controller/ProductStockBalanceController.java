package core.api.controller;

import core.data.mongo.ProductStockBalanceDao;
import core.kds.model.PageRequest;
import core.kds.model.UpdatedRangeFilter;
import core.messaging.Response;
import core.model.JsonModel;
import core.model.stock.ProductStock;

/**
 * Saldos de estoque dos produtos, filtrados pela data de atualização
 */
public class ProductStockBalanceController extends ResourceController<ProductStock, ProductStockBalanceDao> {

    @Override
    public Response index() throws Exception {
        return storeResponse(new PageRequest<>(UpdatedRangeFilter.class).buildResponse(data().toString(), repository(), JsonModel::toJson4));
    }
}
