/*
 * Maps four JSON keys onto nullable fields through Gson annotations, with Lombok generating the
 * accessors.
 */
package core.data.model.promotion;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

/**
 * Produto participante ou brinde de uma promoção.
 */
@Getter
@Setter
public class Product implements JsonModel<Product> {

    @SerializedName("product_id")
    private String productId;

    @SerializedName("name")
    private String name;

    /**
     * Boxed Double, so an absent key leaves null rather than zero; check for null before doing
     * arithmetic.
     */
    @SerializedName("price")
    private Double price;

    @SerializedName("amount")
    private Double amount;
}
