package server.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCrypt;

import core.category.Record;
import core.config.model.User;
import core.data.model.promotion.Promotion;
import core.data.mongo.CategoryDao;
import core.data.mongo.CompanyRepository;
import core.data.mongo.PriceListDao;
import core.data.mongo.ProductBarcodeDao;
import core.data.mongo.ProductStockBalanceDao;
import core.data.mongo.PromotionDao;
import core.data.mongo.UserDao;
import core.data.repository.account.AccountPlanRepository;
import core.invoice.model.Category;
import core.invoice.model.ProductReference;
import core.model.stock.ProductStock;
import support.Server;

/** The catalogue the cloud sync stored, read by the POS: products, combos and search with price lists, and the lists beside them. */
class CatalogueTest {

    private static final String[] WEEK = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    // stubs/cloud/data: product 501 (10.00) and combo 601 (18.00) cost 8.00 and 15.00 on price list 7, of customer category 3
    private static final int CATEGORY = 3;

    @BeforeAll
    static void start() throws Exception {
        Server.start();
        Cloud.syncUntil(() -> new PriceListDao().findById("7") != null);
    }

    private static String id() {
        return String.valueOf(System.nanoTime() % 100_000_000);
    }

    @Test
    void pricesProductsAndCombosByTheCustomersCategoryFromTheSyncedPriceList() throws Exception {
        JSONObject forCategory = Server.call("GET", "private/product", new JSONObject().put("id", "501").put("customer_category_id", CATEGORY)).body();
        assertEquals(8.0, forCategory.getDouble("unitary_value"));
        assertEquals("7", forCategory.getString("price_list_id"));
        JSONObject plain = Server.call("GET", "private/product", new JSONObject().put("id", "501")).body();
        assertEquals(10.0, plain.getDouble("unitary_value"));
        assertTrue(plain.isNull("price_list_id"));

        JSONObject comboPrice = Server.call("GET", "private/combo", new JSONObject().put("id", "601").put("customer_category_id", CATEGORY)).body();
        assertEquals(15.0, comboPrice.getDouble("unitary_value"));
        assertEquals("7", comboPrice.getString("price_list_id"));
        assertEquals(7.5, comboPrice.getJSONArray("products").getJSONObject(0).getDouble("unitary_value"));
        assertEquals(18.0, Server.call("GET", "private/combo", new JSONObject().put("id", "601")).body().getDouble("unitary_value"));

        assertTrue(Server.call("GET", "private/price-list", new JSONObject().put("filter", new JSONObject().put("customer_category_id", CATEGORY)))
                .body().getJSONArray("data").toString().contains("\"id\":\"7\""));
        assertFalse(Server.call("GET", "private/price-list", new JSONObject()).body().getJSONArray("data").toString().contains("\"id\":\"7\""));
        assertEquals(400, Server.call("GET", "private/product", new JSONObject()).status());
        assertEquals("combo not found", Server.call("GET", "private/combo", new JSONObject().put("id", "0")).body().getString("message"));
    }

    @Test
    void findsItemsByNameCodeAndBarcodeUnderTheirCategory() throws Exception {
        String category = id(), barcode = "789" + id();
        new CategoryDao().save(new Category().fromJson2(new JSONObject().put("id", category).put("name", "Bebidas").put("name_order", "Bebidas").toString()));
        assertTrue(Server.call("GET", "private/category", new JSONObject()).body().getJSONArray("data").toString().contains("\"id\":\"" + category + "\""));

        JSONArray found = Server.call("GET", "private/search-index", new JSONObject().put("filter", new JSONObject().put("name", "pilsen")
                .put("customer_category_id", CATEGORY))).body().getJSONArray("data");
        assertEquals(1, found.length(), found.toString());
        assertEquals(8.0, found.getJSONObject(0).getDouble("value"));
        assertEquals(10.0, Server.call("SHOW", "private/search-index/501", new JSONObject().put("customer_category_id", JSONObject.NULL)).body().getDouble("value"));
        assertEquals(404, Server.call("SHOW", "private/search-index/nenhum", new JSONObject().put("customer_category_id", JSONObject.NULL)).status());

        new ProductBarcodeDao().save(new ProductReference().fromJson2(new JSONObject().put("code", barcode).put("product_id", "501").toString()));
        assertEquals("501", Server.call("SHOW", "private/product-barcode/" + barcode, new JSONObject()).body().get("product_id").toString());
        assertEquals(404, Server.call("SHOW", "private/product-barcode/000", new JSONObject()).status());
    }

    @Test
    void listsOnlyThePromotionsInForceToday() throws Exception {
        String current = "P" + id(), expired = "P" + id(), inactive = "P" + id();
        promotion(current, true, "2099-01-01 00:00:00");
        promotion(expired, true, "2020-12-31 00:00:00");
        promotion(inactive, false, "2099-01-01 00:00:00");
        String listed = Server.call("GET", "private/promotion", new JSONObject()).body().getJSONArray("data").toString();
        assertTrue(listed.contains(current), listed);
        assertFalse(listed.contains(expired) || listed.contains(inactive), listed);
        assertEquals("Happy hour", Server.call("SHOW", "private/promotion/" + current, new JSONObject()).body().getString("name"));
        assertEquals(404, Server.call("SHOW", "private/promotion/nenhuma", new JSONObject()).status());
    }

    private static void promotion(String id, boolean active, String end) {
        new PromotionDao().save(new Promotion().fromJson2(new JSONObject().put("id", id).put("name", "Happy hour").put("type", "DISCOUNT")
                .put("active", active).put("start_date", "2020-01-01 00:00:00").put("end_date", end).put("week_days", new JSONArray(WEEK)).toString()));
    }

    @Test
    void listsStockBalancesPaymentMethodsCompaniesAndAccountPlans() throws Exception {
        String product = id(), company = id(), account = id(), hidden = id();
        new ProductStockBalanceDao().save(new ProductStock().fromJson2(new JSONObject().put("id", product).put("balance", 12.0)
                .put("updated_at", "2026-01-01 10:00:00").toString()));
        assertTrue(Server.call("GET", "private/product-stock-balance", new JSONObject()).body().getJSONArray("data").toString().contains(product));

        assertTrue(Server.call("GET", "private/payment-method", new JSONObject()).body().getJSONArray("data").toString().contains("Dinheiro"));

        new CompanyRepository().save(new Record().fromJson2(new JSONObject().put("id", company).put("name", "Filial").toString()));
        assertTrue(Server.call("GET", "private/company", new JSONObject()).body().getJSONArray("data").toString().contains(company));

        new AccountPlanRepository().save(new core.category.Category().fromJson2(new JSONObject().put("remote_id", account).put("name", "Despesas")
                .put("type", "D").put("available_for_pdv", true).toString()));
        new AccountPlanRepository().save(new core.category.Category().fromJson2(new JSONObject().put("remote_id", hidden).put("name", "Interna")
                .put("type", "D").put("available_for_pdv", false).toString()));
        String plans = Server.call("GET", "private/account-plan", new JSONObject()).body().getJSONArray("data").toString();
        assertTrue(plans.contains(account) && !plans.contains(hidden), plans);
    }

    @Test
    void listsSellersAndSignsAUserIn() throws Exception {
        assertTrue(Server.call("GET", "private/seller", new JSONObject()).body().getJSONArray("data").toString().contains("\"username\":\"operador\""));
        assertEquals("1", Server.call("SHOW", "private/seller/operador", new JSONObject()).body().getString("id"));
        assertEquals(404, Server.call("SHOW", "private/seller/nenhum", new JSONObject()).status());

        String user = "caixa" + id();
        new UserDao().save(new User().fromJson2(new JSONObject().put("userId", id()).put("name", "Caixa").put("username", user)
                .put("password", BCrypt.hashpw("segredo", BCrypt.gensalt()).replaceFirst("2a", "2y")).toString()));
        Server.Reply signed = Server.call("POST", "private/login", new JSONObject().put("login", user).put("password", "segredo"));
        assertEquals(201, signed.status(), signed.body().toString());
        assertEquals(user, signed.body().getJSONObject("properties").getString("username"));
        assertEquals(401, Server.call("POST", "private/login", new JSONObject().put("login", user).put("password", "outro")).status());
        assertEquals(422, Server.call("POST", "private/login", new JSONObject().put("login", user)).status());
    }
}
