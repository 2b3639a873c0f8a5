/*
 * Builds a FiscalInvoice from an emission response, which has no "properties" wrapper. The
 * top-level "msg", "fiscal_status" and "nfe_id" are always read. When the nested "invoice" object
 * is present, it fills the document fields.
 */
package core.deserializers;

import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.invoice.model.FiscalInvoice;

import java.lang.reflect.Type;

public class InvoiceDeserializer implements JsonDeserializer<Object> {

	public FiscalInvoice parseInvoice(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		
		FiscalInvoice invoice = new FiscalInvoice();
		
		JsonObject entry = json.getAsJsonObject();
		// If "invoice" is absent, only the three status fields are set and everything else keeps
		// the FiscalInvoice defaults.
		JsonObject item = JsonUtils.getJsonObject(entry, "invoice");
		
		invoice.setMessage(JsonUtils.getString(entry, "msg"));
		invoice.setFiscalStatus( JsonUtils.getString(entry, "fiscal_status") );
		invoice.setNfeId(JsonUtils.getString(entry, "nfe_id"));
		
		if( item != null ) {
			// Each direct read needs its key inside "invoice". An explicit JSON null gives a null
			// field, but a missing key makes get return null and isJsonNull throw. Values are
			// taken as strings, so a numeric invoice_number 123 is stored as "123".
			invoice.setInvoiceNumber(item.get("invoice_number").isJsonNull() ? null : item.get("invoice_number").getAsString());
			invoice.setInvoiceSerie(item.get("invoice_serie").isJsonNull() ? null : item.get("invoice_serie").getAsString());
			invoice.setSaleNumber(item.get("sale_number").isJsonNull() ? null : item.get("sale_number").getAsString());
			invoice.setEmissionEnvironment(item.get("emission_environment").isJsonNull() ? null : item.get("emission_environment").getAsString());
			invoice.setEmissionDate(item.get("emission_date").isJsonNull() ? null : item.get("emission_date").getAsString());
			invoice.setEmissionType(item.get("emission_type").isJsonNull() ? null : item.get("emission_type").getAsString());
			invoice.setInvoiceKey(item.get("invoice_key").isJsonNull() ? null : item.get("invoice_key").getAsString());
			invoice.setCustomerName(item.get("customer_name").isJsonNull() ? null : item.get("customer_name").getAsString());
			invoice.setCustomerCpf(item.get("customer_cpf").isJsonNull() ? null : item.get("customer_cpf").getAsString());
			invoice.setCustomerCnpj(item.get("customer_cnpj").isJsonNull() ? null : item.get("customer_cnpj").getAsString());
			invoice.setUrlQrcode(item.get("url_qrcode").isJsonNull() ? null : item.get("url_qrcode").getAsString());
			invoice.setSeller(item.get("seller").isJsonNull() ? null : item.get("seller").getAsString());
			invoice.setTributes(item.get("tributes").isJsonNull() ? null : item.get("tributes").getAsString());
			invoice.setLaw(item.get("law").isJsonNull() ? null : item.get("law").getAsString());
			invoice.setAdditionalInformation(item.get("additional_information").isJsonNull() ? null : item.get("additional_information").getAsString());
			// "promotion" alone goes through the JsonUtils helper, so it is the one field here
			// read without a direct lookup.
			invoice.setPromotion(JsonUtils.getString(item, "promotion"));
		}
		
		return invoice;
	}

	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseInvoice(json, typeOfT, context);
	}
}
