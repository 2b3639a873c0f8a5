/*
 * Adjusts product stock balances for sales. takeFromStock applies each stock-controlled product to
 * its balance and, when checking, saves them only if none goes negative; otherwise it throws.
 * takeAllFromStock consumes and saves every product that has a balance. saveItem rebuilds one
 * balance from the products and combos recorded in sales. Each method does its work inside
 * PlainJob.run.
 */
package core.service;

import app.system.FormatUtils;

import core.data.mongo.ProductStockBalanceDao;
import core.data.mongo.SaleDao;
import core.model.stock.ProductStock;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.sync.runner.PlainJob;

import exceptions.ApiException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ProductService {

    private final ProductStockBalanceDao repository;
    /**
     * This is created on first use by getStock, which only saveItem calls.
     */
    private SaleDao stock;

    public ProductService() {
        repository = new ProductStockBalanceDao();
    }

    private SaleDao getStock() {
        if (FormatUtils.isNull(stock)) {
            stock = new SaleDao();
        }
        return stock;
    }

    public List<ProductStock> takeFromStock(final List<Product> products, boolean check) throws ApiException {
        var stocks = new ArrayList<ProductStock>();
        var whitoutStock = new ArrayList<Product>();
        // stocks and whitoutStock are filled inside the job and read after run returns, so run
        // must have completed the job by then.
        PlainJob.run(() -> {
            for (var item : products) {
                // Products without stock control, and products with no stored balance, are
                // skipped: they are neither counted as short nor returned.
                if (!item.isFlgStockControl()) {
                    continue;
                }
                var stock = repository.findById(item.getProductId());
                if (FormatUtils.isNull(stock)) {
                    continue;
                }
                // A negative result from restock marks the product as short only when check is
                // true. With check false, the negative balance is kept and saved.
                if (FormatUtils.isNegativeDecimal(stock.restock(item)) && check) {
                    whitoutStock.add(item);
                    continue;
                }
                stocks.add(stock);
            }
            // balances are only saved when no product ran out of stock
            if (whitoutStock.isEmpty()) {
                stocks.forEach(item -> {
                    repository.upsert2(item.touch());
                });
            }
        });
        // Error 716 lists each short product's summary under "data". Nothing has been saved when
        // this is thrown.
        if (!whitoutStock.isEmpty()) {
            throw new ApiException(716, "Produto(s) sem estoque",
                    new JSONObject().put("data",
                            whitoutStock.stream().map(item -> new JSONObject(item.toSummary())).collect(Collectors.toList())));
        }
        return stocks;
    }

    public List<ProductStock> takeAllFromStock(final List<Product> products) {
        List<ProductStock> stocks = new ArrayList<>();
        PlainJob.run(() -> {
            for (var item : products) {
                // Unlike takeFromStock, there is no stock-control or sign check here, and each
                // balance is saved right after consume.
                var stock = repository.findById(item.getProductId());
                if (!FormatUtils.isNull(stock)) {
                    stock.consume(item);
                    repository.upsert2(stock.touch());
                    stocks.add(stock);
                }
            }
        });
        return stocks;
    }

    public void saveItem(ProductStock item) {
        PlainJob.run(() -> {
            var sale = new Sale();
            // The sale only gathers the products and combos tied to this stock id so that
            // getSplitProducts can list them. Only entries whose product id matches the item are
            // restocked.
            sale.setProducts(getStock().findStockProducts(item.getId()));
            sale.setCombos(getStock().findStockCombos(item.getId()));
            for (var product : sale.getSplitProducts()) {
                if (!product.getProductId().equals(item.getId())) {
                    continue;
                }
                item.restock(product);
            }
            // The item is saved even when no product matched, and without touch, unlike in the
            // other two methods.
            repository.upsert2(item);
        });
    }

}
