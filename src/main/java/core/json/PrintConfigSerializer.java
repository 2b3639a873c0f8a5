/*
 * Maps PrintSettings one-to-one into a "print-config" envelope: each spacing, font-size and print
 * flag becomes a snake_case key under "properties", next to the created and updated times, and the
 * settings id becomes the envelope id. There are no relationships and no conversions, so every
 * value is written as its getter returns it, and a null result becomes JSON null. serialize casts
 * Gson's raw object to PrintSettings, so registering this serializer for any other type fails with
 * ClassCastException.
 */
package core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.model2.PrintSettings;

import java.lang.reflect.Type;

public class PrintConfigSerializer implements JsonSerializer {
    public JsonElement toJson(PrintSettings printSettings, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject json = new JsonObject(), properties = new JsonObject();

        properties.addProperty("command_spacing", printSettings.getCommandSpacing());
        properties.addProperty("order_font_size", printSettings.getOrderFontSize());
        properties.addProperty("manager_report_font_size", printSettings.getManagerReportFontSize());
        // The four flags come from is-getters and are written as JSON booleans. The font sizes and
        // spacing keep whatever type their getters return.
        properties.addProperty("order_without_attribute_name", printSettings.isOrderWithoutAttributeName());
        properties.addProperty("invoice_without_attribute_name", printSettings.isInvoiceWithoutAttributeName());
        properties.addProperty("order_without_optional_service_tax", printSettings.isOrderWithoutOptionalServiceTax());
        properties.addProperty("order_with_sale_observation", printSettings.isOrderWithSaleObservation());
        properties.addProperty("customer_address_font_size", printSettings.getCustomerAddressFontSize());
        properties.addProperty("customer_service_report_font_size", printSettings.getCustomerServiceReportFontSize());
        properties.addProperty("sale_invoice_font_size", printSettings.getSaleInvoiceFontSize());
        properties.addProperty("devolution_font_size", printSettings.getDevolutionFontSize());
        properties.addProperty("exchange_font_size", printSettings.getExchangeFontSize());
        properties.addProperty("created_at", printSettings.getCreatedAt());
        properties.addProperty("updated_at", printSettings.getUpdatedAt());

        json.addProperty("type", "print-config");
        json.addProperty("id", printSettings.getId());
        json.add("properties", properties);

        return json;
    }

    @Override
    public JsonElement serialize(Object object, Type type, JsonSerializationContext jsonSerializationContext) {
        return toJson((PrintSettings) object, type, jsonSerializationContext);
    }
}
