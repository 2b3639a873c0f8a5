/*
 * Converts a Sale into the same type, id, properties and relationships layout used by the other
 * serializers here, with type "sale". serializeSale copies the scalar fields, turns several
 * decimal texts into JSON numbers and looks up the cashier's name through UserDao. It then nests
 * payments, customer, address, products and combos under relationships. The skipItems flag is
 * fixed at construction. It suppresses the product and combo lists and is also passed to each
 * Payment's toJsonElement, so one instance always produces either full or trimmed output. Because
 * JsonObject keeps insertion order, the emitted keys follow the order of the statements.
 */
package core.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.beerpass.net.Address;
import core.config.model.User;
import core.data.mongo.UserDao;
import core.invoice.model.Combo;
import core.invoice.model.Customer;
import core.invoice.model.Payment;
import core.invoice.model.Product;
import core.invoice.model.Sale;

import app.system.FormatUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;

public class SaleSerializer  implements JsonSerializer {
    /**
     * Set once in the constructor and read on every call. True drops products and combos and is
     * forwarded to Payment.toJsonElement.
     */
    private boolean skipItems;

    public SaleSerializer(boolean skipItems){
        this.skipItems = skipItems;
    }

    public JsonElement serializeSale(Sale sale, Type type, JsonSerializationContext jsc){
        JsonObject conteudoRoot   = new JsonObject();
        JsonObject conteudoSale   = new JsonObject();
        JsonObject conteudoLinks  = new JsonObject();
        // Keys are snake_case names for the getters. A null getter value becomes JSON null through
        // addProperty, so the key is kept rather than dropped.
        conteudoSale.addProperty("unique_id",                       sale.getKey());
        conteudoSale.addProperty("pos_id",                          sale.getPosId());
        conteudoSale.addProperty("pos_status_id",                   sale.getPosStatusId());
        conteudoSale.addProperty("code",                            sale.getCode());
        conteudoSale.addProperty("registration_date",               sale.getRegistrationDate());
        conteudoSale.addProperty("number",                          sale.getNumber());
        conteudoSale.addProperty("app_type",                        sale.getAppType());

        // Only a null text skips total_value. Any non-null text goes straight to BigDecimal, so it
        // must be a valid decimal or NumberFormatException aborts the whole serialization. For
        // example, "12.50" becomes the JSON number 12.5.
        if(sale.getTotalValueText()!=null){
                conteudoSale.addProperty("total_value",                     new BigDecimal(sale.getTotalValueText()).doubleValue());
        }

        conteudoSale.addProperty("take_away",                       sale.getTakeAway());
        conteudoSale.addProperty("sale_start",                      sale.getSaleStart());
        conteudoSale.addProperty("sale_end",                        sale.getSaleEnd());
        conteudoSale.addProperty("seller_id",                       sale.getSellerId());
        conteudoSale.addProperty("contingency_code",                sale.getContingencyCode());
        conteudoSale.addProperty("status_id",                       sale.getStatusId());
        conteudoSale.addProperty("status_detail_id",                sale.getStatusDetailId());
        conteudoSale.addProperty("carrier_id",                      sale.getCarrierId());
        conteudoSale.addProperty("carrier_name",                    sale.getCarrierName());
        conteudoSale.addProperty("carrier_phone",                   sale.getCarrierPhone());
        conteudoSale.addProperty("carrier_photo",                   sale.getCarrierPhoto());
        conteudoSale.addProperty("discount",                        sale.getDiscountText());
        conteudoSale.addProperty("discount_percentage",             sale.getDiscountPercentage());
        conteudoSale.addProperty("general_discount",                sale.getGeneralDiscount());
        conteudoSale.addProperty("flg_consigned",                   sale.isFlgConsigned());
        conteudoSale.addProperty("consigned_order_id",              sale.getConsignedOrderId());
        conteudoSale.addProperty("expected_devolution_date",        sale.getExpectedDevolutionDate());
        conteudoSale.addProperty("devolution_date",                 sale.getDevolutionDate());
   
        // These three optional amounts are left out entirely, rather than written as null, when
        // FormatUtils.isEmptyText reports the text empty. Tax goes through parseDecimalOrZero,
        // while exchange_for and exchange use the BigDecimal constructor, which throws on
        // malformed text.
        if(!FormatUtils.isEmptyText(sale.getTaxValueText())){
            conteudoSale.addProperty("tax_value",                       FormatUtils.parseDecimalOrZero(sale.getTaxValueText()).doubleValue());
        }
        if(!FormatUtils.isEmptyText(sale.getExchangeFor())){
            conteudoSale.addProperty("exchange_for",                    new BigDecimal(sale.getExchangeFor()).doubleValue());
        }
        if(!FormatUtils.isEmptyText(sale.getChangeValue())){
            conteudoSale.addProperty("exchange",                        new BigDecimal(sale.getChangeValue()).doubleValue());
        }

        conteudoSale.addProperty("flg_delivery",                    sale.isFlgDelivery());
        conteudoSale.addProperty("delivery_end_after",              sale.getDeliveryEndAfter());
        conteudoSale.addProperty("delivery_date",                   sale.getDeliveryDate());
        conteudoSale.addProperty("external_validation_code",        sale.getExternalValidationCode());

        // integration_addinfo is held as text on the sale but emitted as the nested JSON value
        // returned by FormatUtils.parseJsonObject, not as a string.
        conteudoSale.add("integration_addinfo",FormatUtils.parseJsonObject(sale.getIntegrationAddinfo()));

        // A new UserDao lookup runs on every call, so serializing a list of sales makes one
        // findById call per sale. An unknown user id gives cashier_name as JSON null instead of
        // failing.
        User user = new UserDao().findById(sale.getUserId());
        if(user==null){
            conteudoSale.add("cashier_name", null);
        }else{
            conteudoSale.addProperty("cashier_name",                user.getName());
        }
        // Unlike total_value, a missing delivery tax is written explicitly as null, so the key is
        // always present. A present value must parse as a decimal.
        if(sale.getDeliveryTaxText()==null){
            conteudoSale.add("delivery_tax", null);
        }else{
            conteudoSale.addProperty("delivery_tax",                    new BigDecimal(sale.getDeliveryTaxText()).doubleValue());
        }

        conteudoSale.addProperty("delivery_type",               sale.getDeliveryType());
        conteudoSale.addProperty("flg_received",                sale.getFlgReceived());
        conteudoSale.addProperty("observation",                 sale.getObservation());
        conteudoSale.addProperty("fiscal_status",               sale.getFiscalStatus());
        conteudoSale.addProperty("created_at",                  sale.getCreatedAt());
        conteudoSale.addProperty("updated_at",                  sale.getUpdatedAt());
        conteudoSale.addProperty("source",                      sale.getSource());
        conteudoSale.addProperty("source_status",               sale.getSourceStatus());
        conteudoSale.addProperty("source_code",                 sale.getSourceCode());
        conteudoSale.addProperty("sale",                        sale.isSale());
        conteudoSale.addProperty("source_tap",                  sale.getSourceTap());
        conteudoSale.addProperty("consumption_tap",             sale.isConsumptionTap());
        conteudoSale.addProperty("pending_cancel",              sale.getPendingCancel());
        conteudoSale.addProperty("source_logistic",             sale.getSourceLogistic());
        conteudoSale.addProperty("logistic_external_code",      sale.getLogisticExternalCode());
        conteudoSale.addProperty("logistic_status",             sale.getLogisticStatus());
        conteudoSale.addProperty("logistic_merchant",           sale.getLogisticMerchant());
        conteudoSale.addProperty("voucher_code",                sale.getVoucherCode());
        conteudoSale.addProperty("voucher_percentage",          sale.getVoucherPercentage());
        conteudoSale.addProperty("voucher_origin",              sale.getVoucherOrigin());
        conteudoSale.addProperty("promotion_id",                sale.getPromotionId());
        conteudoSale.addProperty("promotion_name",              sale.getPromotionName());
        conteudoSale.addProperty("prize_promotion_id",          sale.getPromotionId());
        conteudoSale.addProperty("flg_cumulative_promotion",    sale.getFlgCumulativePromotion());
        conteudoSale.addProperty("is_invalid",                  sale.isInvalid());

        // Both branches keep deleted_at in the output, as null when the sale has no deletion time.
        if(sale.getDeletedAt()==null){
            conteudoSale.add("deleted_at", null);
        }else{
            conteudoSale.addProperty("deleted_at",              sale.getDeletedAt());
        }

        // Each relationship is wrapped as {"data": ...}. Lists become arrays, while customer and
        // address are single objects. Any relationship with nothing to show is left out instead of
        // emitted empty.
        if(!sale.getPayments().isEmpty()){
            JsonObject paymentsData  = new JsonObject();
            JsonArray arrayPayments  = new JsonArray();

            for(Payment p: sale.getPayments()){
                arrayPayments.add(p.toJsonElement(skipItems));
            }

            paymentsData.add("data", arrayPayments);
            conteudoLinks.add("payments", paymentsData);
        }

        Customer customer = sale.getCustomer();
        if(customer!=null){
            JsonObject customerData  = new JsonObject();
            customerData.add("data", customer.toJsonElement());
            conteudoLinks.add("customer", customerData);
        }
        Address address = sale.getAddress();
        if(address!=null){
            JsonObject addressData  = new JsonObject();
            addressData.add("data", address.toJsonElement());
            conteudoLinks.add("address", addressData);
        }

        // adicionar productes
        if(!skipItems && sale.getProducts()!=null && !sale.getProducts().isEmpty()){
            // Products and combos are emitted only when skipItems is false and the list is
            // non-null and non-empty. For example, new SaleSerializer(true) never writes products
            // or combos, even when the sale has them.
            JsonObject productsData  = new JsonObject();
            JsonArray arrayProducts  = new JsonArray();

            for(Product prod: sale.getProducts()){
                arrayProducts.add(prod.toJsonElement());
            }

            productsData.add("data", arrayProducts);
            conteudoLinks.add("products", productsData);
        }

        if(!skipItems && sale.getCombos()!=null && !sale.getCombos().isEmpty()){
            JsonObject combosData = new JsonObject();
            JsonArray array = new JsonArray();

            for(Combo combo: sale.getCombos()){
                array.add(combo.toJsonElement());
            }
            combosData.add("data", array);
            conteudoLinks.add("combos", combosData);
        }


        // The sale key is the root id as well as properties.unique_id. relationships is added only
        // if payments, customer, address, products or combos contributed at least one entry.
        conteudoRoot.addProperty("type", "sale");
        conteudoRoot.addProperty("id", sale.getKey());
        conteudoRoot.add("properties", conteudoSale);

        if(conteudoLinks.size()>0){
            conteudoRoot.add("relationships", conteudoLinks);
        }

        return conteudoRoot;
    }
    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext jsc) {
        // A src that is not a Sale throws ClassCastException.
        Sale sale = (Sale)src;       
        return serializeSale(sale, typeOfSrc, jsc);
    }
}
