/*
 * Pulls delivery orders from the Neemo integration API and turns them into sales. A shared JSON
 * state, built by onBeforeSync from the auth keys and holding the account token and the "modified"
 * cut-off, is merged into the body of every request by sendRequest; pause moves that cut-off.
 * fetchEvents pages through the orders of each authorized account and stores each raw order, with
 * its account token, as the OrderData note. fetchOrder reads that token back to load the full
 * order, and createSale maps it into a Sale with address, customer, items and one payment. Status
 * changes are pushed back with a PUT and then mapped to local status ids.
 */
package core.integration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.system.FormatUtils;
import app.system.JsonUtils;
import core.beerpass.net.Address;
import core.enums.ChargeType;
import core.enums.EventType;
import core.enums.TransactionType;
import core.invoice.model.Customer;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import functional.Filter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

class NeemoIntegration extends DeliveryIntegration {

    @Override
    public String getExtraInfo() {
        return NeemoOrderStatus.REJECTED.name();
    }

    /**
     * Auth keys plus the "modified" cut-off, sent as the base body of every request; null until
     * the first onBeforeSync, which sendRequest and fetchEvents trigger lazily.
     */
    protected JSONObject state;

    private static NeemoIntegration instance;

    private EventType origin;

    NeemoIntegration(String name, String key) {
        super(name, key);
    }

    /**
     * Double-checked creation: the first caller's name and key build the instance and start it if
     * enabled; later calls return that same instance and ignore their arguments.
     */
    public static NeemoIntegration getInstance(String name, String key) {
        if (instance == null) {
            synchronized (NeemoIntegration.class) {
                if (instance == null) {
                    instance = new NeemoIntegration(name, key);
                    instance.startIfEnabled();
                }
            }
        }
        return instance;
    }

    /**
     * Shifts millis by amount units of calendarField in the default time zone and formats the
     * result as yyyy-MM-dd HH:mm:ss; with Calendar.HOUR and -12 it yields the moment twelve hours
     * earlier.
     */
    String formatDate(long millis, int calendarField, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.add(calendarField, amount);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(calendar.getTime());
    }

    @Override
    void onBeforeSync() throws Exception {
        // The auth response becomes the new state as a whole, so every key it returns is later
        // sent with each request.
        final JSONObject json = requestAuthKeys();
        // The account token is copied to token_account, the field that sendRequest overrides per
        // call.
        json.put("token_account", json.optString("token"));
        // On the first sync, look back 12 hours from the request date
        String modified = state == null ? formatDate(json.optLong("REQUEST_DATE"), Calendar.HOUR, -12) :
                state.optString("modified");
        // On later syncs the previous cut-off survives the replacement of state; if REQUEST_DATE
        // is absent, optLong gives 0 as the base of the first cut-off.
        json.put("modified", modified);
        this.state = json;
    }

    @Override
    String getOrigin() {
        return this.origin.toString();
    }

    @Override
    public void setOrigin(EventType originId) {
        this.origin = originId;
    }

    @Override
    public List<OrderData> fetchEvents() throws Exception {
        final List<OrderData> orders = new ArrayList<>();
        // State is built lazily here so the authorizations list below is available.
        if (FormatUtils.isNull(state)) {
            onBeforeSync();
        }

        // Each authorization entry is one account; all of its pages are read before the next
        // account starts.
        final JSONArray keys = state.optJSONArray("authorizations");
        if (FormatUtils.isNull(keys)) {
            throw new Exception("Erro ao recuperar as chaves da integração. [" + this.name + "]");
        }

        // The raw cast assumes every entry is a JSON object; any other element fails with a
        // ClassCastException.
        for (final JSONObject key : (Iterable<JSONObject>) (Iterable) keys) {
            int page = 1;
            while (true) {
                String token = key.optString("token");

                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", token);
                jsonObject.put("page", page);

                // The check accepts a response only when it carries a non-empty Orders array.
                JSONObject resultSet = sendRequest("order", "POST", token, jsonObject, true, the -> the.optJSONArray("Orders") != null && !the.optJSONArray("Orders").isEmpty());

                final JSONArray list = resultSet.optJSONArray("Orders");
                // An absent or empty page ends paging for this account; e.g. an account whose
                // orders fill pages 1 and 2 gets a third request, and that empty page stops the
                // loop.
                if (list == null || list.isEmpty()) {
                    break;
                }
                list.forEach(nObj -> {
                    JSONObject obj = (JSONObject) nObj;
                    // The account token is stored in the raw order so fetchOrder can send it back
                    // for the right account.
                    obj.put("token", token);
                    final OrderData order = new OrderData();
                    order.setId(obj.optString("id"));
                    order.setLabel(order.getId());
                    // The whole raw order, token included, travels in the note.
                    order.setNote(obj.toString());
                    order.setReference(this.name);
                    String statusRemoto = obj.optString("status");
                    if (!FormatUtils.isEmptyText(statusRemoto)) {
                        // Remote codes map through NeemoOrderStatus; e.g. "6" gives CANCELLED,
                        // while an unknown code leaves the type unset.
                        NeemoOrderStatus status = NeemoOrderStatus.fromCode(statusRemoto);
                        if (status != null) {
                            order.setType(status.name());
                        }
                    }
                    orders.add(order);
                });
                page++;
            }
        }
        return orders;
    }

    @Override
    JsonObject fetchOrder(OrderData data) {
        try {
            String token = null;
            // The token saved by fetchEvents is read back from the note; when the note gives no
            // object, token stays null and sendRequest keeps the state's token_account.
            final JSONObject jsonObject = FormatUtils.parseOrgJsonObject(data.getNote());
            if (!FormatUtils.isNull(jsonObject)) {
                token = jsonObject.optString("token");
            }
            // The org.json response is serialized and parsed again as a Gson object for the rest
            // of the mapping.
            String result = sendSimpleRequest(String.format("order/%s", data.getLabel()), "POST", token, new JSONObject()).toString();
            final JsonObject jsonElements = FormatUtils.parseJsonObject(result);

            if (jsonElements == null) {
                return null;
            }

            final JsonObject order = JsonUtils.getJsonObject(jsonElements, "Order");
            if (!FormatUtils.isNull(order)) {
                // Carrying the token into the order lets createSale record it as the source
                // company, which applyStatusWithData later uses to address the status update.
                order.addProperty("token", token);
            }
            return order;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Sale createSale(JsonObject jsonObject, String rawData, OrderData data) throws Exception {
        return this.createSaleFrom(rawData, sale -> {
            // id, forma_entrega, date and total are required; a missing one aborts the sale with
            // an IntegrationException naming the field.
            if (!jsonObject.has("id") || jsonObject.get("id").isJsonNull()) {
                throw new IntegrationException("Pedido sem informação. [ID]");
            }
            sale.setExternalCode(jsonObject.get("id").getAsString());
            sale.setSourceCompany(JsonUtils.getString(jsonObject, "token"));
            final Integer formaEntrega = JsonUtils.getIntOrNull(jsonObject, "forma_entrega");
            if (FormatUtils.isNull(formaEntrega)) {
                throw new IntegrationException("Pedido sem informação. [FORMA_ENTREGA]");
            }
            // forma_entrega 1 means delivery; any other number is treated as withdrawal and gets
            // no address.
            sale.setDeliveryType((formaEntrega == 1 ? TransactionType.DELIVERY : TransactionType.WITHDRAWAL).toString());


            BigDecimal tax = FormatUtils.parseDecimalOrZero(JsonUtils.getString(jsonObject, "tax"));
            BigDecimal taxaExtra = FormatUtils.parseDecimalOrZero(JsonUtils.getString(jsonObject, "taxa_extra"));

            // Both fees are summed before applyTotal; e.g. tax "5.00" and taxa_extra "2.50" give
            // 7.50, and a missing value counts as zero.
            this.applyTotal(sale, tax.add(taxaExtra));

            if (formaEntrega == 1) {
                final Address address = this.buildAddress(jsonObject);
                sale.setAddress(address);
            }

            final Customer client = this.buildClient(jsonObject);
            sale.setCustomer(client);

            if (!jsonObject.has("date") || jsonObject.get("date").isJsonNull()) {
                throw new IntegrationException("Pedido sem informação. [DATE]");
            }
            sale.setSaleStart(FormatUtils.isoOffsetToDateTime(jsonObject.get("date").getAsString()));
            // Only one date is read, so the sale ends when it starts.
            sale.setSaleEnd(sale.getSaleStart());
            sale.setTableName(JsonUtils.getString(jsonObject, "table_name"));

            // Only scheduled orders get a delivery date, taken from scheduled_at as an ISO offset
            // time.
            if (JsonUtils.getBoolean(jsonObject, "is_scheduled")) {
                sale.setDeliveryDate(FormatUtils.isoOffsetToDateTime(JsonUtils.getString(jsonObject, "scheduled_at")));
            }

            // addItems resets both products and payments, so it must run before fillPayment, or
            // the payment added there would be dropped.
            this.addItems(jsonObject, sale);
            sale.setObservation(JsonUtils.getString(jsonObject, "notes"));
            this.fillPayment(jsonObject, sale);
            this.applyAddress(sale, jsonObject, "order_number");
        });
    }

    /**
     * Builds the shipping address of a delivery order; complement and reference_point go into the
     * address note, and an address that fails isValid rejects the whole order.
     */
    private Address buildAddress(final JsonObject jsonObject) throws Exception {
        final Address address = new Address();
        address.setType(ChargeType.SHIPPING.toString());
        address.setZipCode(JsonUtils.getString(jsonObject, "cep"));
        address.setStreet(JsonUtils.getString(jsonObject, "street"));
        address.setDistrict(JsonUtils.getString(jsonObject, "neighborhood"));
        address.setCity(JsonUtils.getString(jsonObject, "city"));
        address.setLatitude(JsonUtils.getString(jsonObject, "latitude"));
        address.setLongitude(JsonUtils.getString(jsonObject, "longitude"));
        String rawNumber = JsonUtils.getString(jsonObject, "number");
        // Trims the house number only when it has text, leaving an empty or missing value as it
        // is.
        String trimmedNumber = FormatUtils.isEmptyText(rawNumber) ? rawNumber : rawNumber.trim();
        address.setNumber(trimmedNumber);
        appendNote(address, JsonUtils.getString(jsonObject, "complement"), JsonUtils.getString(jsonObject, "reference_point"));
        if (!FormatUtils.isEmptyText(trimmedNumber) && !trimmedNumber.equals(address.getNumber()))
            appendNote(address, "[número informado: " + trimmedNumber + "]");
        if (!address.isValid()) {
            throw new IntegrationException("Pedido sem informação endereço válida.");
        }
        return address;
    }

    private Customer buildClient(final JsonObject jsonObject) {
        return this.buildCustomer(JsonUtils.getString(jsonObject, "name"), JsonUtils.getString(jsonObject, "client_id"), JsonUtils.getString(jsonObject, "cpf_in_note"),
                JsonUtils.getString(jsonObject, "phone"));
    }

    /**
     * Collects sale lines from four payload sections, each flattened into one array and passed to
     * the base addItems together with the keys it should read; products and payments start empty,
     * so earlier lines are discarded.
     */
    private void addItems(final JsonObject jsonObject, final Sale order) throws Exception {
        order.setProducts(new ArrayList<>());
        order.setPayments(new ArrayList<>());

        JsonArray items = JsonUtils.getJsonArray(jsonObject, "ItemOrder");
        if (!FormatUtils.isNull(items) && items.size() > 0) {
            // For regular items the line value is read from total rather than from a unit price.
            addItems(order, items, "title", "ref", "quantity", null, "total");
        }

        JsonArray additionals = JsonUtils.getJsonArray(jsonObject, "OrderAdditionals");
        if (!FormatUtils.isNull(additionals) && additionals.size() > 0) {
            // Additionals of every group are merged into one list and priced per unit from
            // price_un; groups without an Additionals array are skipped.
            JsonArray arrayFinal = new JsonArray();
            for (JsonElement jsonElement : additionals) {
                final JsonObject additional = jsonElement.getAsJsonObject();
                if (FormatUtils.isNull(additional)) {
                    continue;
                }
                JsonArray adicionais = JsonUtils.getJsonArray(additional, "Additionals");
                if (FormatUtils.isNull(adicionais)) {
                    continue;
                }

                arrayFinal.addAll(adicionais);
            }
            addItems(order, arrayFinal, "title", "ref", "quantity", "price_un", null);
        }

        // In promotion groups, every product with Options yields lines that carry the product's
        // subtotal, rounded to cents, as their total.
        JsonArray pedAdicionaisPromos = JsonUtils.getJsonArray(jsonObject, "PromotionGroupOrders");
        if (!FormatUtils.isNull(pedAdicionaisPromos) && pedAdicionaisPromos.size() > 0) {
            JsonArray arrayFinal = new JsonArray();
            for (JsonElement jsonElement : pedAdicionaisPromos) {
                final JsonObject obj = jsonElement.getAsJsonObject();
                JsonArray products = JsonUtils.getJsonArray(obj, "Products");
                if (FormatUtils.isNull(products) || products.size() == 0) {
                    continue;
                }
                for (JsonElement productElement : products) {
                    final JsonObject productObj = productElement.getAsJsonObject();
                    if (FormatUtils.isNull(productObj)) {
                        continue;
                    }

                    if (products.size() == 0) {
                        continue;
                    }

                    JsonArray arrayOptinos = JsonUtils.getJsonArray(productObj, "Options");
                    // A product without Options adds nothing, whether it is a pizza or not.
                    if (FormatUtils.isNull(arrayOptinos)) {
                        continue;
                    }
                    String type = JsonUtils.getString(productObj, "type");
                    JsonArray complements = new JsonArray();
                    final boolean isPizza = "pizza".equals(type);
                    for (JsonElement optionElement : arrayOptinos) {
                        final JsonObject option = optionElement.getAsJsonObject();
                        if (FormatUtils.isNull(option)) {
                            continue;
                        }
                        // Each option is priced with the whole product subtotal, not with its own
                        // price.
                        option.addProperty("total", FormatUtils.roundToCents(
                                FormatUtils.parseDecimalOrZero(JsonUtils.getString(productObj, "subtotal"))
                        ).doubleValue());

                        // For any product other than a pizza, only the first usable option becomes
                        // the line, and the loop stops there.
                        if (!isPizza) {
                            arrayFinal.add(option);
                            break;
                        }
                        // Each pizza option is wrapped as a category whose Complements array holds
                        // the option itself, so fillItem, which reads Complements under
                        // ComplementCategories, turns it into an attribute.
                        JsonArray outOption = new JsonArray();
                        outOption.add(option);
                        option.add("Complements", outOption);
                        complements.add(option);
                    }
                    if (isPizza) {
                        JsonArray complementCategories = JsonUtils.getJsonArray(productObj, "ComplementCategories");
                        if (!FormatUtils.isNull(complementCategories)) {
                            for (JsonElement categoryElement : complementCategories) {
                                final JsonObject category = categoryElement.getAsJsonObject();
                                if (FormatUtils.isNull(category)) {
                                    continue;
                                }
                                category.addProperty("total", FormatUtils.roundToCents(
                                        FormatUtils.parseDecimalOrZero(JsonUtils.getString(productObj, "subtotal"))
                                ).doubleValue());
                                complements.add(category);
                            }
                        }
                        // The product's categories are replaced by the wrapped options followed by
                        // its own categories, and the product itself becomes the line, totalled at
                        // its subtotal.
                        productObj.add("ComplementCategories", complements);
                        productObj.addProperty("total", FormatUtils.roundToCents(
                                FormatUtils.parseDecimalOrZero(JsonUtils.getString(productObj, "subtotal"))
                        ).doubleValue());
                        arrayFinal.add(productObj);
                    }

                }
            }
            addItems(order, arrayFinal, "title", "ref", "quantity", null, "total");
        }

        JsonArray pizzaOrders = JsonUtils.getJsonArray(jsonObject, "PizzaOrders");
        // Without pizza orders nothing more is added.
        if (FormatUtils.isNull(pizzaOrders) || pizzaOrders.size() == 0) {
            return;
        }

        JsonArray finalArray = new JsonArray();
        for (JsonElement jsonElement : pizzaOrders) {
            final JsonObject pizzaOrder = jsonElement.getAsJsonObject();
            JsonArray sizes = JsonUtils.getJsonArray(pizzaOrder, "PizzaTamanho");
            // Only pizzas with exactly one size are kept; e.g. a PizzaTamanho array with two
            // entries is skipped without notice.
            if (FormatUtils.isNull(sizes) || sizes.size() != 1) {
                continue;
            }
            final JsonObject obj = sizes.get(0).getAsJsonObject();
            // Title, ref and categories are copied from the single size onto the pizza so that the
            // base addItems and fillItem find them at the top level.
            pizzaOrder.addProperty("title", JsonUtils.getString(obj, "title"));
            pizzaOrder.addProperty("ref", JsonUtils.getString(obj, "ref"));
            pizzaOrder.add("ComplementCategories", JsonUtils.getJsonArray(obj, "ComplementCategories"));
            finalArray.add(pizzaOrder);
        }
        // Pizza lines are priced per unit from total_un.
        addItems(order, finalArray, "title", "ref", "quantity", "total_un", null);

    }

    @Override
    void fillItem(Product item, JsonObject itemObject, boolean skipEmpty) throws Exception {
        String string = JsonUtils.getString(itemObject, "notes");
        addSerialNumbers(item, string);

        JsonArray finalArray = new JsonArray();

        JsonArray arrayCategorias = JsonUtils.getJsonArray(itemObject, "ComplementCategories");
        if (!FormatUtils.isNull(arrayCategorias)) {
            arrayCategorias.forEach(cat -> {
                JsonArray arrayProdutos = JsonUtils.getJsonArray(cat.getAsJsonObject(), "Complements");
                if (FormatUtils.isNull(arrayProdutos)) {
                    return;
                }
                for (JsonElement prod : arrayProdutos) {
                    JsonObject jsonObject = prod.getAsJsonObject();
                    // Complement prices come from price_un and are copied to price so every entry
                    // is read with the same key; the input object is changed in place.
                    jsonObject.addProperty("price", JsonUtils.getString(jsonObject, "price_un"));
                    finalArray.add(jsonObject);
                }
            });
        }

        JsonArray arrayMassa = JsonUtils.getJsonArray(itemObject, "PizzaMassa");
        if (!FormatUtils.isNull(arrayMassa)) {
            // PizzaMassa entries are taken as they are, so they must already use the title, ref,
            // price and quantity keys.
            finalArray.addAll(arrayMassa);
        }

        JsonArray arraySabores = JsonUtils.getJsonArray(itemObject, "PizzaSabor");
        if (!FormatUtils.isNull(arraySabores)) {
            arraySabores.forEach(sab -> {
                JsonObject jsonObject = sab.getAsJsonObject();
                String ref = JsonUtils.getString(jsonObject, "ref_sabor_tamanho");
                // A PizzaSabor entry's ref_sabor_tamanho, when present, replaces its ref.
                if (!FormatUtils.isEmptyText(ref)) {
                    jsonObject.addProperty("ref", ref);
                }
                finalArray.add(jsonObject);
            });
        }
        addAttributesAndAdditionals(item, finalArray, "title", "ref", "price", "quantity", skipEmpty);
    }


    /**
     * Sets discount, rounded total and change, then adds one payment for the whole total.
     */
    private void fillPayment(final JsonObject jsonObject, final Sale order) throws Exception {
        final Double total = JsonUtils.getDoubleOrNull(jsonObject, "total");
        if (total == null) {
            throw new IntegrationException("Pedido sem informação. [TOTAL]");
        }
        // total_discount may be absent, which gives a null discount.
        order.setDiscount(JsonUtils.getDoubleOrNull(jsonObject, "total_discount"));
        order.setTotalValue(FormatUtils.roundToCents(FormatUtils.doubleToDecimalOrZero(total)).doubleValue());
        order.setExchangeFor(JsonUtils.getString(jsonObject, "troco"));


        String paymentMethod = JsonUtils.getString(jsonObject, "payment_method");
        // An online payment is chosen first; otherwise a method other than "Dinheiro" whose troco
        // gives zero is paid on credit, and anything else is cash. E.g. a non-"Dinheiro" method
        // with troco "20" becomes a cash payment, as does "Dinheiro" with no troco.
        if (JsonUtils.getBoolean(jsonObject, "payment_online")) {
            createNamedOnlinePayment(order, paymentMethod, total);
        } else if (!"Dinheiro".equals(paymentMethod) && FormatUtils.isZeroDecimal(FormatUtils.parseDecimalOrZero(order.getExchangeFor()))) {
            createCreditPayment(order, paymentMethod, total);
        } else {
            createMoneyPayment(order, total);
        }
    }

    @Override
    public Sale applyStatus(final Sale order, final String status) {
        final String newState;
        if (this.isIgnoredStatus(status)) {
            newState = "3";
        } else if (NeemoOrderStatus.DELIVERED.name().equals(status)) {
            newState = "2";
        } else {
            newState = "1";
        }
        order.setSourceStatus(status);
        order.setStatusId(newState);
        return order;
    }

    @Override
    public Sale applyStatusWithData(final Sale order, final String status, final JSONObject data) throws Exception {
        final JSONObject jsonObject = new JSONObject();
        try {
            // The status name becomes its first remote code, e.g. CANCELLED sends "5"; an unknown
            // or null name becomes an IntegrationException.
            final NeemoOrderStatus externalState = NeemoOrderStatus.valueOf(status);
            jsonObject.put("status", externalState.getCodes().get(0));
        } catch (Exception ex) {
            throw new IntegrationException("Status inválido para integração " + this.key);
        }
        if (!FormatUtils.isNull(data)) {
            jsonObject.put("justification", data.optString("justification"));
        }
        // The update goes to the account recorded as source company when the sale was created; the
        // local status changes only if this request returns without an exception.
        sendSimpleRequest(String.format("order/%s", order.getExternalCode()), "PUT", order.getSourceCompany(), jsonObject);
        return this.applyStatus(order, status);
    }

    @Override
    public boolean isIgnoredStatus(final String status) {
        return NeemoOrderStatus.REJECTED.name().equals(status) || NeemoOrderStatus.CANCELLED.name().equals(status);
    }

    @Override
    public boolean isActiveStatus(final String status) {
        return NeemoOrderStatus.CONFIRMED.name().contains(status);
    }

    @Override
    public boolean isFinalized(final String status) {
        // Delivered, cancelled and rejected orders are finished; NEW, CONFIRMED and DISPATCHED are
        // not.
        return Arrays.asList(NeemoOrderStatus.CANCELLED.name(), NeemoOrderStatus.REJECTED.name(), NeemoOrderStatus.DELIVERED.name()).contains(status);
    }

    @Override
    public String getTrigger() {
        return NeemoOrderStatus.NEW.name();
    }

    @Override
    public List<String> getStatusSequence() {
        // The sequence follows enum declaration order, so DELIVERED comes before REJECTED and
        // CANCELLED, and the code values play no part.
        final List<String> names = new ArrayList<>();
        for (final NeemoOrderStatus value : NeemoOrderStatus.values()) {
            names.add(value.name());
        }
        return names;
    }

    @Override
    public Map<String, OrderStatus2> getStatusConfigs() {
        // Each remote status has exactly one generic status; DELIVERED maps to CONCLUDED and NEW
        // to PLACED.
        return ImmutableMap.<String, OrderStatus2>builder()
                .put(NeemoOrderStatus.NEW.name(), OrderStatus2.PLACED)
                .put(NeemoOrderStatus.CONFIRMED.name(), OrderStatus2.CONFIRMED)
                .put(NeemoOrderStatus.DISPATCHED.name(), OrderStatus2.DISPATCHED)
                .put(NeemoOrderStatus.DELIVERED.name(), OrderStatus2.CONCLUDED)
                .put(NeemoOrderStatus.REJECTED.name(), OrderStatus2.REJECTED)
                .put(NeemoOrderStatus.CANCELLED.name(), OrderStatus2.CANCELLED)
                .build();
    }

    @Override
    public StoreInfo fetchRemoteSale(String remoteId) {
        return null;
    }

    @Override
    public void setIntegrationStatus(final String status, final IntegrationStatus integrationStatus) {
    }

    @Override
    protected void pause(long lastSync) {
        // Moves the cut-off to one minute before lastSync, in the same format as the first-sync
        // cut-off; state must already exist, since it is not built here.
        String modified = formatDate(lastSync, Calendar.MINUTE, -1);
        this.state.put("modified", modified);
    }

    protected JSONObject sendRequest(String apiMethod, String httpMethod, String accountToken, JSONObject jsonObject, boolean recursive, Filter<JSONObject, Boolean> callback) throws Exception {
        if (state == null) {
            onBeforeSync();
        }
        // The body starts as a copy of the state, so per-call fields such as page never leak into
        // the shared state.
        JSONObject params = new JSONObject(this.state, JSONObject.getNames(this.state));
        // The emptiness check matters because JSONObject.getNames returns null for an object
        // without keys.
        if (!jsonObject.isEmpty()) {
            // Request fields overwrite state fields of the same name.
            for (String key : JSONObject.getNames(jsonObject)) {
                params.put(key, jsonObject.get(key));
            }
        }
        // A non-empty account token overrides the one from state; a null or empty one keeps it.
        if (!FormatUtils.isEmptyText(accountToken)) {
            params.put("token_account", accountToken);
        }
        // When the response parses to null, an empty object is returned instead, so callers can
        // use the opt accessors.
        return sendRequest("https://deliveryapp.neemo.com.br/api/integration/v1/", apiMethod, httpMethod, params.toString(), null, response -> {
            final JSONObject json = FormatUtils.parseOrgJsonObject(response);
            return json == null ? new JSONObject() : json;
        }, callback, recursive, new AtomicInteger());

    }

    private JSONObject sendSimpleRequest(String apiMethod, String httpMethod, String accountToken, JSONObject jsonObject) throws Exception {
        // A single, non-recursive request whose check accepts any response.
        return sendRequest(apiMethod, httpMethod, accountToken, jsonObject, false, other -> true);
    }
}
