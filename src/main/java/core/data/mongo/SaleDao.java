package core.data.mongo;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.UpdateOptions;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;

import app.system.FormatUtils;
import core.invoice.model.Combo;
import core.invoice.model.FiscalInvoice;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.invoice.model.TefOperation;
import core.kds.model.SaleFilter;
import exceptions.NotFoundException;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gte;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.ne;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.set;

public class SaleDao extends BaseDao {
    private static final SecureRandom RANDOM = new SecureRandom();

    public SaleDao() {
        this("sales");
    }

    protected SaleDao(String collectionName) {
        super(collectionName);
    }

    // region CRUD

    public void saveSale(Sale sale) {
        Document document = Document.parse(sale.toEscapedJson());
        document.putIfAbsent("_id", sale.getKey());

        collection.updateOne(byId(sale.getKey()), new Document("$set", document), new UpdateOptions().upsert(true));
    }

    // Grava a venda inteira, como o chamador a deixou
    public void updateSale(Sale sale) {
        collection.updateOne(byId(sale.getKey()), new Document("$set", Document.parse(sale.toEscapedJson())));
    }

    public void cancelSale(Sale sale) {
        sale.setDeletedAt(FormatUtils.nowDateTimeMillis());
        updateSale(sale);
    }

    public void updatePaymentData(Sale sale) {
        updateSale(sale);
    }

    public void updateProductsAndCombos(Sale sale) {
        updateSale(sale);
    }

    public void updateStatusAndLogistic(Sale sale) {
        updateSale(sale);
    }

    public void setSaleIdWeb(String uniqueId, String saleIdWeb) {
        collection.updateOne(byId(uniqueId), set("saleIdWeb", saleIdWeb));
    }

    public void setSaleOrderIdWeb(String uniqueId, String saleOrderIdWeb) {
        collection.updateOne(byId(uniqueId), set("saleOrderIdWeb", saleOrderIdWeb));
    }

    public void setInvoiceNfeId(String uniqueId, String nfeId) {
        collection.updateOne(byId(uniqueId), set("invoice.nfe_id", nfeId));
    }

    public void updateInvoice(String uniqueId, FiscalInvoice invoice) {
        collection.updateOne(byId(uniqueId), combine(set("invoice", Document.parse(invoice.toJson4())), set("fiscal_status", invoice.getFiscalStatus())));
    }

    public void updateInvoiceStatus(String uniqueId, FiscalInvoice invoice, String satId, Integer appId) {
        collection.updateOne(byId(uniqueId), combine(
                set("invoice", Document.parse(invoice.toJson4())),
                set("fiscal_status", invoice.getFiscalStatus()),
                set("sat_id", satId),
                set("app_id", appId)
        ));
    }

    public void cancelTefPayment(String saleId, String paymentId, TefOperation cancellation) {
        Sale sale = findById(saleId);
        if (sale == null) {
            return;
        }
        sale.getPayments().stream()
                .filter(payment -> paymentId.equals(payment.getKey()) && payment.getTefOperation() != null)
                .forEach(payment -> payment.getTefOperation().setCancelOperation(cancellation));
        updateSale(sale);
    }

    // Vendas do caixa ja enviadas a web saem da base; devolve false enquanto alguma nao foi enviada
    public boolean cleanupSale(String posStatusId) {
        if (collection.find(and(eq("pos_status_id", posStatusId), eq("saleIdWeb", null))).first() != null) {
            return false;
        }
        deleteMatching(eq("pos_status_id", posStatusId));
        return true;
    }

    // Codigo numerico de 12 digitos (como o da serie DAV) que nenhuma venda nem item usa
    public String newRandomCode() {
        String code;
        do {
            code = String.format("%012d", (long) (RANDOM.nextDouble() * 1000000000000L));
        } while (collection.find(or(eq("code", code), eq("products.code", code),
                eq("combos.code", code), eq("combos.products.code", code))).first() != null);
        return code;
    }

    public String newSaleId() {
        return newRandomCode();
    }

    // endregion

    // region SEARCH

    public Sale findById(String uniqueId) {
        return toSale(collection.find(byId(uniqueId)).first());
    }

    public Sale getById(String uniqueId) throws NotFoundException {
        Sale sale = findById(uniqueId);
        if (sale == null) {
            throw new NotFoundException("sale");
        }
        return sale;
    }

    public boolean existsById(String uniqueId) {
        return collection.find(byId(uniqueId)).first() != null;
    }

    public Sale findByIdAndUniqueId(String uniqueId, String paymentId) {
        return toSale(collection.find(and(byId(uniqueId), eq("payments.unique_id", paymentId))).first());
    }

    public Sale findByExternalCode(String externalCode) {
        return toSale(collection.find(eq("external_code", externalCode)).first());
    }

    public Product findPosProductByOfflineId(String offlineId) {
        Sale sale = toSale(collection.find(eq("products.offline_sale_product_id", offlineId)).first());
        if (sale == null) {
            return null;
        }
        return sale.getProducts().stream()
                .filter(x -> offlineId.equals(x.getOfflineSaleProductId()))
                .findFirst().orElse(null);
    }

    public Combo findPosComboByOfflineId(String offlineId) {
        Sale sale = toSale(collection.find(eq("combos.offline_sale_product_id", offlineId)).first());
        if (sale == null) {
            return null;
        }
        return sale.getCombos().stream()
                .filter(x -> offlineId.equals(x.getOfflineSaleProductId()))
                .findFirst().orElse(null);
    }

    // Pedido delivery ainda aberto
    public boolean hasOpenDelivery() {
        return collection.find(and(eq("status_id", "1"), eq("delivery_end_after", true))).first() != null;
    }

    public boolean existsBySourceStatus(String sourceStatus) {
        return collection.find(eq("source_status", sourceStatus)).first() != null;
    }

    public boolean existsValidBySourceStatus(String sourceStatus) {
        return collection.find(and(eq("source_status", sourceStatus), ne("is_invalid", true))).first() != null;
    }

    public List<Sale> findSalesByFilter(SaleFilter filter) {
        return toSales(collection.find(toFilter(filter)));
    }

    public long countByFilter(SaleFilter filter) {
        return collection.countDocuments(toFilter(filter));
    }

    // sorting: [campo, "ASC"|"DESC"]; sem ele, as mais recentes primeiro
    public List<Sale> findSales(Integer page, Integer perPage, Integer limit, SaleFilter filter, List<String> sorting) {
        if (sorting == null || sorting.size() != 2) {
            return findSales(page, perPage, limit, filter, "createdAt", -1);
        }
        return findSales(page, perPage, limit, filter, sorting.get(0), "DESC".equals(sorting.get(1)) ? -1 : 1);
    }

    // limit -1 traz todas as vendas, sem paginar; sem limit, uma pagina inteira
    public List<Sale> findSales(Integer page, Integer perPage, Integer limit, SaleFilter filter, String sortField, int order) {
        FindIterable<Document> found = collection.find(toFilter(filter)).sort(new Document(sortField, order));
        if (perPage != null && !Objects.equals(limit, -1)) {
            found = found.skip((page == null ? 0 : page - 1) * perPage).limit(limit == null ? perPage : limit);
        }
        return toSales(found);
    }

    // Itens das vendas ainda nao enviadas a web que movimentam o estoque do produto
    public List<Product> findStockProducts(String productId) {
        return findStockSales(productId).stream().flatMap(sale -> sale.getProducts().stream()).collect(Collectors.toList());
    }

    public List<Combo> findStockCombos(String productId) {
        return findStockSales(productId).stream().flatMap(sale -> sale.getCombos().stream()).collect(Collectors.toList());
    }

    private List<Sale> findStockSales(String productId) {
        return toSales(collection.find(and(eq("saleIdWeb", null), ne("status_id", "3"), eq("canceled", null), or(
                eq("products.id", productId), eq("products.additionals.id", productId),
                eq("combos.products.id", productId), eq("combos.products.additionals.id", productId)))));
    }

    // endregion

    // region FILTERS

    protected Bson byId(Object id) {
        return eq("_id", id);
    }

    protected Bson toFilter(SaleFilter filter) {
        List<Bson> filters = new ArrayList<>();
        if (!FormatUtils.isEmptyText(filter.getPosId())) {
            filters.add(eq("pos_status_id", filter.getPosId()));
        }
        if (!filter.getStatuses().isEmpty()) {
            filters.add(in("status_id", filter.getStatuses().stream().map(String::valueOf).collect(Collectors.toList())));
        }
        if (filter.getTable() != null) {
            filters.add(filter.getTable() ? ne("table_name", null) : eq("table_name", null));
        }
        if (filter.getLimitDays() != null && filter.getLimitDays() > 0) {
            Calendar since = Calendar.getInstance();
            since.add(Calendar.DAY_OF_MONTH, -filter.getLimitDays());
            filters.add(gte("createdAt", FormatUtils.formatDateTimeMillis(since.getTime())));
        }
        return filters.isEmpty() ? new Document() : and(filters);
    }

    // endregion

    private Sale toSale(Document document) {
        return document == null ? null : (Sale) new Sale().fromJson2(document.toJson());
    }

    private List<Sale> toSales(FindIterable<Document> found) {
        List<Sale> sales = new ArrayList<>();
        try (MongoCursor<Document> cursor = found.iterator()) {
            while (cursor.hasNext()) {
                sales.add(toSale(cursor.next()));
            }
        }
        return sales;
    }
}
