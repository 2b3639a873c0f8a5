/*
 * Keeps one price-checker connection per process in a static field that every instance shares, so
 * constructing the service is enough to open it. The connection is bound to the first DallaBex
 * terminal record without a deletion date. Its query callback turns a scanned code into the name,
 * price and formatted price of the matching active product. Both connect and disconnect check the
 * field, lock on the class, then check again, so concurrent callers open or stop it at most once.
 */
package core.pricequery;

import app.system.FormatUtils;
import core.data.mongo.DallaBexDao;
import core.data.mongo.ProductBarcodeDao;
import core.data.mongo.ProductDao;
import core.invoice.model.Product;
import core.invoice.model.ProductReference;
import core.model2.NetworkTerminalV2;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dallaBex.DallaBex;

public class PriceQueryService {

    private static final Logger logger = LoggerFactory.getLogger("price-checker");
    private static DallaBex dallaBex;

    public PriceQueryService() {
        this.connect();
    }

    private void connect() {
        if (dallaBex != null) return;
        synchronized (PriceQueryService.class) {
            if (dallaBex != null) return;
            try {
                // Only the first record with an empty deletedAt is used; with none, nothing is
                // opened and the next construction tries again.
                NetworkTerminalV2 dallaBexEntry = new DallaBexDao().findAll().stream().filter(i -> FormatUtils.isEmptyText(i.getDeletedAt())).findFirst().orElse(null);

                if (FormatUtils.isNull(dallaBexEntry)) return;

                dallaBex = new DallaBex(dallaBexEntry.getManufacturer());

                logger.info("iniciando comunicacao com consultor de preço " + dallaBexEntry.getManufacturer());

                ProductBarcodeDao productBarcode = new ProductBarcodeDao();
                ProductDao productDao = new ProductDao();

                // The callback returns null when the code has no barcode record, the barcode is
                // deleted, or no active product matches its product id; otherwise it returns the
                // JSON object.
                dallaBex.start((query) -> {
                    ProductReference barcode = productBarcode.findByCode(query);
                    if (!FormatUtils.isNull(barcode) && FormatUtils.isEmptyText(barcode.getDeletedAt())) {
                        final Product product = productDao.findActiveById(FormatUtils.integerToStringOrNull(barcode.getProductId()));

                        if (FormatUtils.isNull(product)) return null;

                        return new JSONObject()
                                .put("name", product.getName())
                                .put("value", product.getPrice())
                                .put("formatted_value", FormatUtils.formatCurrencyText(product.getPrice()))
                                ;
                    }
                    return null;
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Clearing the field after any failure lets the next construction retry from the
                // start.
                dallaBex = null;
            }
        }
    }

    public void disconnect() {
        if (dallaBex == null) return;
        synchronized (PriceQueryService.class) {
            if (dallaBex == null) return;
            NetworkTerminalV2 dallaBexEntry = new DallaBexDao().findAll().stream().filter(i -> FormatUtils.isEmptyText(i.getDeletedAt())).findFirst().orElse(null);
            // The connection is stopped only once no active terminal record remains; while one
            // exists the call returns and leaves it running.
            if (!FormatUtils.isNull(dallaBexEntry)) return;

            logger.info("parando comunicacao com consultor de preço " + dallaBex.getBrandName());
            try {
                dallaBex.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dallaBex = null;
        }
    }
}
