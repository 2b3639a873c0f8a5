package core.data.model.closing;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import core.data.json.closing.CardBrandJsonSerializer;
import core.model.JsonModel;

/**
 * Bandeira de cartão no fechamento do caixa: valor registrado pelas vendas e valor declarado pelo operador.
 */
public class CardBrand implements JsonModel<CardBrand> {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("registered")
    private String registered;

    @SerializedName("declared")
    private String declared;

    public String getId() {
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

    @Override
    public JsonElement toJsonElement() {
        return new CardBrandJsonSerializer().serializeCardBrand(this, null, null);
    }
}
