/*
 * Pulls new orders from a remote ordering service for one or more accounts, fetches each order's
 * customer and item details, and maps them onto a Sale with items, payment, delivery type and
 * status. Credentials are loaded lazily into authKeys by onBeforeSync and shared by every call.
 * fetchEvents must run before fetchOrder, because each OrderData note holds the raw order JSON
 * tagged with the account email that later calls use. All remote calls go through
 * requestWithRetry, which injects the matching token, re-authenticates on rejected or missing
 * responses, and gives up after three retries.
 */
package core.integration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;
import core.beerpass.net.Address;
import core.beerpass.net.IntegrationConfig;
import core.enums.ChargeType;
import core.enums.TransactionType;
import core.invoice.model.Customer;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import exceptions.ValidationException;
import functional.Filter;

public class OrderIntegration2 extends DeliveryIntegration {

    /**
     * Holds the result of requestAuthKeys; the code reads a "credentials" array of objects with
     * "email" and "token" from it, and it stays null until onBeforeSync first runs.
     */
    private JSONObject authKeys = null;
    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private volatile static OrderIntegration2 instance;

    public OrderIntegration2(String integration, String scheme) {
        super(integration, scheme);
    }

    /**
     * The arguments only matter on the first call, which builds the shared instance and starts it
     * once; later calls return that same instance whatever they pass.
     */
    public static OrderIntegration2 getInstance(String integration, String scheme) {
        if (null == instance) {
            synchronized (OrderIntegration2.class) {
                if (null == instance) {
                    instance = new OrderIntegration2(integration, scheme);
                    instance.startIfEnabled();
                }
            }
        }
        return instance;
    }

    @Override
    void onBeforeSync() throws Exception {
        this.authKeys = this.requestAuthKeys();
    }

    @Override
    public List<OrderData> fetchEvents() throws Exception {

        // Loads credentials on first use so fetchEvents also works when called without a prior
        // sync.
        if (FormatUtils.isNull(this.authKeys)) {
            this.onBeforeSync();
        }

        JSONArray arrayIdIntegra = this.authKeys.optJSONArray("credentials");

        if (FormatUtils.isNull(arrayIdIntegra)) {
            throw new Exception("Erro ao recuperar as chaves da integração. [" + this.getName() + "]");
        }

        final List<OrderData> orderReferences = new ArrayList<>();

        // Only the last failure is kept, so one failing account does not stop the others from
        // being polled.
        Exception error = null;

        for (JSONObject credential : (Iterable<JSONObject>) (Iterable) arrayIdIntegra) {

            JSONObject params = new JSONObject();

            String credentialEmail = credential.optString("email");

            try {

                // The filter makes an empty body count as not yet done, so sendRequest is not
                // satisfied by it.
                String response = this.requestWithRetry("_pedidosNovos_mibezo.php", "GET", credentialEmail, params, value -> !FormatUtils.isEmptyText(value));
                final JSONArray responseArray = FormatUtils.parseOrgJsonArray(response);

                // An empty or non-array reply, such as the "no new orders" text that
                // requestWithRetry turns into null, yields no orders for this account.
                if (FormatUtils.isEmptyText(response) || FormatUtils.isNull(responseArray)) {
                    continue;
                }

                responseArray.forEach(value -> {
                    JSONObject nextValue = (JSONObject) value;

                    /**
                     * Add the associated email
                     */
                    nextValue.put("email", credentialEmail);

                    OrderData orderRecord = new OrderData();
                    orderRecord.setId(nextValue.optString("idPedido"));
                    orderRecord.setLabel(nextValue.optString("idPedido"));
                    orderRecord.setType(nextValue.optString("situacao"));
                    orderRecord.setExtra(nextValue.optString("dataPedido"));
                    // The whole order JSON is kept as text in the note, which is the only place
                    // fetchOrder gets the customer, address and email ids from.
                    orderRecord.setNote(nextValue.toString());
                    orderRecord.setReference(this.getName());

                    orderReferences.add(orderRecord);
                });

            } catch (Exception e) {
                error = e;
            }
        }

        // A FileNotFoundException from any account is swallowed; any other recorded error fails
        // the whole poll after all accounts were tried, discarding the collected orders.
        if (!FormatUtils.isNull(error) && !(error instanceof FileNotFoundException)) {
            throw error;
        }

        return orderReferences;

    }

    @Override
    JsonObject fetchOrder(OrderData orderRecord) throws Exception {

        try {

            JsonObject jsonObject = FormatUtils.parseJsonObject(orderRecord.getNote());
            String associateEmail = JsonUtils.getString(jsonObject, "email");

            JSONObject params = new JSONObject();
            // One params object serves all four calls; requestWithRetry adds token and email to it
            // on the first call and overwrites them with the same values later.
            params.put("idPedido", orderRecord.getLabel());
            params.put("idCliente", JsonUtils.getString(jsonObject, "idCliente"));
            params.put("idEndereco", JsonUtils.getString(jsonObject, "idEndereco"));

            jsonObject.add("cliente", FormatUtils.parseJsonObject(this.request("_dadosCliente_mibezo.php", "GET", associateEmail, params)));
            jsonObject.add("itens", FormatUtils.parseJsonArray(this.request("_detalhesPedido_mibezo.php", "GET", associateEmail, params)));

            // These two calls only notify the service; their failure is printed and the already
            // built order is still returned.
            try {
                this.request("_integracaoPedido_mibezo.php", "GET", associateEmail, params);
                this.request("_clienteIntegrado_mibezo.php", "GET", associateEmail, params);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return jsonObject;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    @Override
    public void populateSale(Sale sale, JsonObject orderJson, OrderData orderReference) throws Exception {

        sale.setExternalCode(this.getRequiredString(orderJson, "idPedido"));
        sale.setSourceCompany(this.getRequiredString(orderJson, "email"));

        final JsonObject customerObject = this.getRequiredObject(orderJson, "cliente");
        final String deliveryType = JsonUtils.getString(orderJson, "tipoRetirada");

        // Withdrawal orders skip address parsing, so an incomplete address only fails delivery
        // orders.
        if ("1".equals(deliveryType)) {
            sale.setDeliveryType(TransactionType.WITHDRAWAL.name());
        } else {
            Address address = this.parseAddress(customerObject);
            sale.equalsJson(address);
            sale.setDeliveryType(TransactionType.DELIVERY.name());
        }

        sale.setCustomer(this.parseCustomer(customerObject));
        sale.setSaleStart(this.getRequiredString(orderJson, "dataPedido"));
        // The order date is used as both start and end of the sale.
        sale.setSaleEnd(sale.getSaleStart());
        sale.setDeliveryDate(JsonUtils.getString(orderJson, "dataPreparacao"));

        this.addItems(this.getRequiredArray(orderJson, "itens"), sale);
        this.fillPayment(orderJson, sale);

        sale.setObservation(JsonUtils.getString(orderJson, "obs"));

        this.applyAddress(sale, orderJson, "idPedido");

    }

    /**
     * Throws IntegrationException when the parsed address is not complete, which rejects the whole
     * order in populateSale.
     */
    private Address parseAddress(JsonObject jsonObject) throws Exception {

        final Address address = new Address();

        address.setType(ChargeType.SHIPPING.name());
        address.setStreet(JsonUtils.getString(jsonObject, "endereco"));
        address.setNumber(JsonUtils.getString(jsonObject, "numero"));
        address.setDistrict(JsonUtils.getString(jsonObject, "nomeBairro"));
        address.setCity(JsonUtils.getString(jsonObject, "cidade"));
        address.setState(JsonUtils.getString(jsonObject, "estado"));
        this.appendNote(address, JsonUtils.getString(jsonObject, "complemento"), JsonUtils.getString(jsonObject, "referencia"));

        if (!address.isComplete()) {
            throw new IntegrationException("Pedido sem compatibilidade de endereço.");
        }

        return address;

    }

    private Customer parseCustomer(JsonObject customerJson) {

        return this.buildCustomer(
                JsonUtils.getString(customerJson, "nome"),
                JsonUtils.getString(customerJson, "email"),
                JsonUtils.getString(customerJson, "document"),
                JsonUtils.getString(customerJson, "telefone"));

    }

    /**
     * Starts from empty product and combo lists before delegating with this service's item field
     * names.
     */
    private void addItems(JsonArray itens, Sale sale) throws Exception {
        sale.setProducts(new ArrayList());
        sale.setCombos(new ArrayList());
        this.addItems(sale, itens, "nomePrato", "codigoPDV", "qtde", "valor", null);
    }

    /**
     * Item notes feed serial numbers and each "complementos" entry becomes an attribute or
     * additional using the same name, code, price and quantity keys as items.
     */
    @Override
    void fillItem(Product product, JsonObject itemJson, boolean isCombo) throws Exception {
        this.addSerialNumbers(product, JsonUtils.getString(itemJson, "observacao"));
        this.addAttributesAndAdditionals(product, JsonUtils.getJsonArray(itemJson, "complementos"), "nome", "codigoPDV", "valor", "qtde", isCombo);
    }

    private void fillPayment(JsonObject json, Sale sale) throws Exception {

        final BigDecimal total = readAmount(json, "total");
        BigDecimal taxes = readAmount(json, "taxa");
        BigDecimal freight = readAmount(json, "frete");
        // Worked example: taxa 15 and frete 10 give onlyTax 5, so taxes becomes 5; taxa 8 and
        // frete 10 give -2, so taxes stays 8.
        final BigDecimal onlyTax = taxes.subtract(freight);

        /**
         * Takes the freight out of the fee when the rest is not negative
         */
        if (!FormatUtils.isZeroDecimal(taxes) && !FormatUtils.isNegativeDecimal(onlyTax)) {
            taxes = onlyTax;
        }

        BigDecimal totalFreight = BigDecimal.ZERO;
        BigDecimal discount = readAmount(json, "desconto");

        // Freight either leaves the sale total or is added back into the fee. With total 100 and
        // frete 10: when the config does not charge the delivery fee separately and the sale
        // source matches, totalValue is 90; otherwise taxes grows by 10 and totalValue stays 100.
        if (!FormatUtils.isZeroDecimal(freight)) {

            final IntegrationConfig config = this.loadConfig();
            final boolean separatesFreight = config.isDeliveryFeeCharged();

            if (!separatesFreight && this.matchesSaleSource(sale)) {
                totalFreight = totalFreight.add(freight);
            } else {
                taxes = taxes.add(freight);
            }

        }

        final BigDecimal totalValue = total.subtract(totalFreight);

        sale.setTotalValue(totalValue.doubleValue());
        sale.setDiscount(discount.doubleValue());

        final String paymentType = this.getRequiredString(json, "formaPagamento");

        // Only codes 2, 3 and 4 create a payment; any other value leaves the sale without one.
        if ("2".equals(paymentType)) {
            this.createMoneyPayment(sale, totalValue.doubleValue());
        } else if ("3".equals(paymentType)) {
            this.createCreditPayment(sale, "Cartão de Crédito", totalValue.doubleValue());
        } else if ("4".equals(paymentType)) {
            this.createCreditPayment(sale, "Cartão de Débito", totalValue.doubleValue());
        }

        // A non-zero valorPagamento is stored as the amount to give change for, as a plain decimal
        // string.
        final BigDecimal valorPagamento = readAmount(json, "valorPagamento");

        if (!FormatUtils.isZeroDecimal(valorPagamento)) {
            sale.setExchangeFor(valorPagamento.toPlainString());
        }

        this.applyTotal(sale, taxes);

    }

    /**
     * Maps the service status to a local status id: "5" becomes "3", "4" becomes "2", and every
     * other value, including "1" to "3", becomes "1"; the raw status is kept as the source status.
     */
    @Override
    public Sale applyStatus(Sale sale, String status) {

        String statusId;

        switch (status) {
            case "5": {
                statusId = "3";
                break;
            }
            case "4": {
                statusId = "2";
                break;
            }
            default: {
                statusId = "1";
            }

        }

        if (FormatUtils.isEmptyText(statusId)) {
            return sale;
        }

        sale.setSourceStatus(status);
        sale.setStatusId(statusId);

        return sale;

    }

    @Override
    public Sale applyStatusWithData(Sale sale, String status, JSONObject params) throws Exception {

        final JSONObject jsonObject = new JSONObject();

        // Rejects anything outside "1" to "5" before contacting the service.
        if (!this.getStatusSequence().contains(status)) {
            throw new IntegrationException("Status inválido para integração " + this.getDisplayName());
        }

        jsonObject.put("idPedido", sale.getExternalCode());
        // The status is sent as an integer under "situacao", and the order is addressed through
        // the account email stored as the sale's source company.
        jsonObject.put("situacao", FormatUtils.parseIntegerOrNull(status));

        this.request("_mudancaStatus_mibezo.php", "GET", sale.getSourceCompany(), jsonObject);

        // The local status only changes after the remote call returned without throwing.
        return this.applyStatus(sale, status);

    }

    @Override
    public String getExtraInfo() {
        return "5";
    }

    /**
     * Status "5" is ignored, "2" is the active one, and "4" and "5" count as finalized in the
     * checks below.
     */
    @Override
    public boolean isIgnoredStatus(String status) {
        return "5".equals(status);
    }

    @Override
    public boolean isActiveStatus(String status) {
        return "2".equals(status);
    }

    @Override
    public String getTrigger() {
        return "1";
    }

    @Override
    public List<String> getExtraStatuses() {
        return Collections.singletonList("1");
    }

    @Override
    public List<String> getStatusSequence() {
        return Arrays.asList("1", "2", "3", "4", "5");
    }

    @Override
    public boolean isFinalized(String status) {
        return Arrays.asList("4", "5").contains(status);
    }

    @Override
    public Map<String, OrderStatus2> getStatusConfigs() {
        return ImmutableMap.<String, OrderStatus2>builder()
                .put("1", OrderStatus2.PLACED)
                .put("2", OrderStatus2.CONFIRMED)
                .put("3", OrderStatus2.DISPATCHED)
                .put("4", OrderStatus2.CONCLUDED)
                .put("5", OrderStatus2.CANCELLED)
                .build();

    }

    /**
     * Always throws: this integration's status cannot be changed from here.
     */
    @Override
    public void setIntegrationStatus(String status, IntegrationStatus orderListener) throws Exception {
        throw new Exception("Não é possível alterar o status da integração " + this.getDisplayName());
    }

    /**
     * Injects the token of the account whose email matches, or of the last listed account when
     * email is empty, into jsonObject itself, so the caller's params are modified. The response
     * code is read back from the AtomicInteger that sendRequest fills.
     */
    public String requestWithRetry(String endpoint, String method, String email, JSONObject jsonObject, Filter<String, Boolean> shouldContinue) throws Exception {
        String response;
        final AtomicInteger responseCode = new AtomicInteger();
        int retries = 0;
        do {
            // Re-authenticates before each attempt when the keys need refreshing, so a retried
            // request uses fresh credentials.
            if (this.needsRefresh()) {
                this.onBeforeSync();
            }
            JSONArray credentials = this.authKeys.optJSONArray("credentials");
            // Missing credentials count as a failed attempt and trigger a status sync instead of a
            // request.
            if (FormatUtils.isNull(credentials)) {
                this.onStatusSync();
                ++retries;
            } else {
                for (JSONObject credential : (Iterable<JSONObject>) (Iterable) credentials) {
                    final String associateEmail = credential.optString("email");
                    if (FormatUtils.isEmptyText(email) || email.equals(associateEmail)) {
                        jsonObject.put("token", credential.optString("token"));
                        jsonObject.put("email", associateEmail);
                    }
                }
                Exception requestError = null;
                response = null;
                String target = endpoint;
                // For GET the parameters, including token and email, travel in the query string;
                // the same JSON is also passed as the body.
                if (!FormatUtils.isNull(jsonObject) && "GET".equals(method)) {
                    target += ApiClient.toQueryString(jsonObject);
                }
                String body = FormatUtils.isNull(jsonObject) ? null : jsonObject.toString();
                try {
                    response = this.sendRequest(this.getBaseUrl("https://mobizmenu.com.br/gerente1/"), target, method, body, value -> value, shouldContinue, false, responseCode);
                } catch (Exception e) {
                    requestError = e;
                }
                /**
                 * No response code or rejected credentials: authenticate again and retry
                 */
                if (responseCode.get() != 0 && responseCode.get() != 401 && responseCode.get() != 403) {
                    if (!FormatUtils.isNull(requestError)) {
                        throw requestError;
                    }
                    // Empty text, "ok", "sem pedidos novos" and bare integer replies all end with
                    // null, so callers treat them as no data rather than as errors.
                    if (FormatUtils.isEmptyText(response)) {
                        return null;
                    }
                    if ("ok".equalsIgnoreCase(response)) {
                        return null;
                    }
                    if ("sem pedidos novos".equalsIgnoreCase(response)) {
                        return null;
                    }
                    if (!FormatUtils.isNull((Object) FormatUtils.parseIntegerOrNull(response))) {
                        return null;
                    }
                    // Any remaining reply that parses as neither a JSON object nor a JSON array is
                    // raised as a ValidationException carrying the text.
                    if (FormatUtils.isNull(FormatUtils.parseOrgJsonObject(response)) && FormatUtils.isNull(FormatUtils.parseOrgJsonArray(response))) {
                        throw new ValidationException(response);
                    }
                    return response;
                } else {
                    this.onStatusSync();
                    ++retries;
                    continue;
                }
            }
        } while (retries < 3);
        // Reached after three failed attempts, for example three consecutive 401 replies take
        // retries to 1, 2, 3 and end the loop.
        throw new Exception("Erro ao autenticar a integração " + this.getDisplayName());
    }

    /**
     * Uses a filter that accepts every response, so only requestWithRetry's own checks decide
     * success.
     */
    public String request(String endpoint, String method, String email, JSONObject jsonObject) throws Exception {
        return this.requestWithRetry(endpoint, method, email, jsonObject, value -> true);
    }
}
