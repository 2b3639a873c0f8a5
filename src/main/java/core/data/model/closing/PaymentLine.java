package core.data.model.closing;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import core.data.json.closing.PaymentMethodJsonSerializer;
import core.model.JsonModel;

import java.util.List;

/**
 * Forma de pagamento no fechamento do caixa, com as bandeiras de cartão quando houver.
 */
public class PaymentLine implements JsonModel<PaymentLine> {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("registered")
    private String registered;

    @SerializedName("declared")
    private String declared;

    @SerializedName("card_number")
    private String cardNumber;

    @SerializedName("card_brands")
    private List<CardBrand> cardBrands;

    public String getId() {
        return id;
    }

    public String getPaymentTypeId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRegistered() {
        return registered;
    }

    public String getRegisteredAmount() {
        return registered;
    }

    public String getDeclared() {
        return declared;
    }

    public String getAmount() {
        return declared;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public List<CardBrand> getCardBrands() {
        return cardBrands;
    }

    public List<CardBrand> getBrands() {
        return cardBrands;
    }

    @Override
    public JsonElement toJsonElement() {
        return new PaymentMethodJsonSerializer().serializePaymentMethod(this, null, null);
    }
}
