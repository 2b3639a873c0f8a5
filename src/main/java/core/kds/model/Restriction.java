package core.kds.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Restrição na validação de uma promoção pela nuvem (PromotionValidationJob): o cliente da venda.
 */
public class Restriction implements JsonModel<Restriction> {

    @SerializedName("customer")
    private CustomerReference customer;

    public CustomerReference getCustomer() {
        return customer;
    }

    public static class CustomerReference {

        @SerializedName("id")
        private String identifier;

        public String getIdentifier() {
            return identifier;
        }
    }
}
