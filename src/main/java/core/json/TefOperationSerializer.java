/*
 * Serializes a TefOperation, with its receipts, authorization code, card fields and settings, into
 * the shared type, id, properties and relationships layout, with type "tef-operation". serialize
 * casts and delegates to serializeTefOperation, which fills properties from the getters. When a
 * cancel operation exists, it is nested under relationships through that operation's own
 * toJsonElement. The result has the same outer shape as the sale, request and user serializers, so
 * consumers can read the type and id the same way for each.
 */
package core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.invoice.model.TefOperation;

import app.system.FormatUtils;

import java.lang.reflect.Type;

public class TefOperationSerializer implements JsonSerializer {
    /**
     * Every getter becomes a key even when its value is null, through addProperty writing JSON
     * null, so consumers see a fixed set of property keys. total_value is the only field converted
     * from text before being written.
     */
    public JsonElement serializeTefOperation(TefOperation tefOperation, Type type, JsonSerializationContext jsc){
        JsonObject conteudoRoot        = new JsonObject();
        JsonObject conteudoTefToken    = new JsonObject();
        JsonObject conteudoLinks       = new JsonObject();

        conteudoTefToken.addProperty("unique_id",               tefOperation.getKey());
        conteudoTefToken.addProperty("message",                 tefOperation.getMessage());
        conteudoTefToken.addProperty("number_receipt",          tefOperation.getNumberReceipt());
        conteudoTefToken.addProperty("seller_receipt",          tefOperation.getSellerReceipt());
        conteudoTefToken.addProperty("customer_receipt",        tefOperation.getCustomerReceipt());
        // Empty total text yields JSON null. Otherwise the text goes through
        // FormatUtils.parseDoubleOrZero, so the key always exists and holds either null or a
        // number.
        conteudoTefToken.addProperty("total_value",             FormatUtils.isEmptyText(tefOperation.getTotalValue())?null:FormatUtils.parseDoubleOrZero(tefOperation.getTotalValue()));
        conteudoTefToken.addProperty("auth_code",               tefOperation.getAuthCode());
        conteudoTefToken.addProperty("pay_method",              tefOperation.getPayMethod());
        conteudoTefToken.addProperty("datetime",                tefOperation.getDatetime());
        conteudoTefToken.addProperty("card",                    tefOperation.getCard());
        conteudoTefToken.addProperty("card_number",             tefOperation.getCardNumber());
        conteudoTefToken.addProperty("provider_name",           tefOperation.getProviderName());
        conteudoTefToken.addProperty("gateway",                 tefOperation.getGateway());
        conteudoTefToken.addProperty("nfce_card_cnpj",          tefOperation.getNfceCardCnpj());
        conteudoTefToken.addProperty("nfce_card_tbrand",        tefOperation.getNfceCardTbrand());
        conteudoTefToken.addProperty("nfce_card_caut",          tefOperation.getNfceCardCaut());
        conteudoTefToken.addProperty("payment_setting_id",      tefOperation.getPaymentSettingId());
        conteudoTefToken.addProperty("print_in_url",            tefOperation.isPrintInUrl());
        conteudoTefToken.addProperty("installments",            tefOperation.getInstallments());
        conteudoTefToken.addProperty("addParams",               tefOperation.getAddParams());
        conteudoTefToken.addProperty("tef_app_id",              tefOperation.getTefAppId());
        conteudoTefToken.addProperty("created_at",              tefOperation.getCreatedAt());
        conteudoTefToken.addProperty("updated_at",              tefOperation.getUpdatedAt());

        // A cancel operation is nested one level deep as {"data": ...}. relationships appears only
        // when one exists, so an operation without a cancel has just type, id and properties.
        if(tefOperation.getCancelOperation()!=null){
            JsonObject tefOperationCancelData = new JsonObject();
            tefOperationCancelData.add("data", tefOperation.getCancelOperation().toJsonElement());
            conteudoLinks.add("tef-operation-cancel", tefOperationCancelData);
        }

        conteudoRoot.addProperty("type", "tef-operation");
        // The operation key serves as both the root id and properties.unique_id.
        conteudoRoot.addProperty("id", tefOperation.getKey());
        conteudoRoot.add("properties", conteudoTefToken);

        if(conteudoLinks.size()>0){
            conteudoRoot.add("relationships", conteudoLinks);
        }

        return conteudoRoot;
    }
    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext jsc) {
        // Any src that is not a TefOperation throws ClassCastException.
        TefOperation tefOperation = (TefOperation)src;
        return serializeTefOperation(tefOperation, typeOfSrc, jsc);
    }
}
