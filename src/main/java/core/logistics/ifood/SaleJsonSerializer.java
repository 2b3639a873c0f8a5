package core.logistics.ifood;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.beerpass.net.Address;
import core.beerpass.net.IntegrationConfig;
import core.invoice.model.Customer;
import core.invoice.model.Payment;
import core.invoice.model.Product;
import core.invoice.model.Sale;

import app.system.FormatUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;

/**
 * Pedido de entrega da venda no formato da logística do iFood (shipping/v1.0/merchants/{id}/orders).
 */
public class SaleJsonSerializer implements JsonSerializer {
    // A configuração da integração não muda o corpo do pedido
    public SaleJsonSerializer(IntegrationConfig settings) {
    }

    public JsonElement toJson(Sale sale, Type type, JsonSerializationContext context) {
        final JsonObject object = new JsonObject();
        object.add("customer", this.serializeCustomer(sale.getCustomer()));

        final JsonObject delivery = new JsonObject();
        delivery.addProperty("merchantFee", FormatUtils.parseDoubleOrZero(sale.getDeliveryTaxText()));
        delivery.add("deliveryAddress", this.serializeAddress(sale.getAddress()));
        object.add("delivery", delivery);

        // Itens da venda, com os complementos de cada produto numerados em sequência
        final JsonArray items = new JsonArray();
        final ProductSerializer productSerializer = new ProductSerializer();
        int index = 0;
        for (final Product product : sale.getExpandedProducts()) {
            final JsonObject item = productSerializer.serializeProduct(product, type, context).getAsJsonObject();
            final OrderItemSerializer options = new OrderItemSerializer(index);
            item.add("options", options.serializeItems(product, type, context));
            item.addProperty("optionsPrice", options.getTotal().doubleValue());
            index = options.getIndex();
            items.add(item);
        }
        object.add("items", items);

        final JsonArray methods = new JsonArray();
        for (final Payment payment : sale.getPayments()) {
            final JsonObject method = new JsonObject();
            final BigDecimal value = FormatUtils.parseDecimalOrZero(payment.getInstallmentsTotal());
            method.addProperty("method", payment.isMoney() ? "CASH" : payment.isPix() ? "PIX" : "CREDIT");
            method.addProperty("type", payment.isOnline() ? "ONLINE" : "OFFLINE");
            method.addProperty("value", value.doubleValue());
            if (payment.isMoney() && FormatUtils.isEmptyText(sale.getExchangeFor()) == false) {
                final JsonObject cash = new JsonObject();
                cash.addProperty("changeFor", FormatUtils.parseDoubleOrZero(sale.getExchangeFor()));
                method.add("cash", cash);
            }
            methods.add(method);
        }
        final JsonObject payments = new JsonObject();
        payments.add("methods", methods);
        object.add("payments", payments);

        object.addProperty("displayId", String.valueOf(sale.getNumber()));

        return object;
    }

    private JsonObject serializeCustomer(Customer customer) {
        final JsonObject object = new JsonObject();
        if (FormatUtils.isNull(customer)) {
            return object;
        }

        object.addProperty("name", customer.getName());
        final String phone = FormatUtils.digitsOnly(customer.getPhone());
        if (FormatUtils.isEmptyText(phone) == false && phone.length() > 2) {
            final JsonObject number = new JsonObject();
            number.addProperty("countryCode", "55");
            number.addProperty("areaCode", phone.substring(0, 2));
            number.addProperty("number", phone.substring(2));
            object.add("phone", number);
        }
        return object;
    }

    private JsonObject serializeAddress(Address address) {
        final JsonObject object = new JsonObject();
        if (FormatUtils.isNull(address)) {
            return object;
        }

        object.addProperty("postalCode", FormatUtils.digitsOnly(address.getZipCode()));
        object.addProperty("streetName", address.getStreet());
        object.addProperty("streetNumber", address.getNumber());
        object.addProperty("neighborhood", address.getDistrict());
        object.addProperty("complement", address.getComplement());
        object.addProperty("city", address.getCity());
        object.addProperty("state", address.getState());
        object.addProperty("country", "BR");

        final JsonObject coordinates = new JsonObject();
        coordinates.addProperty("latitude", FormatUtils.parseDoubleOrZero(address.getLatitude()));
        coordinates.addProperty("longitude", FormatUtils.parseDoubleOrZero(address.getLongitude()));
        object.add("coordinates", coordinates);
        return object;
    }

    @Override
    public JsonElement serialize(Object arg0, Type arg1, JsonSerializationContext arg2) {
        return this.toJson((Sale) arg0, arg1, arg2);
    }
}
