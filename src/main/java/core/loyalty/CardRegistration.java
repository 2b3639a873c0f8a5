/*
 * Builds the request body that links a customer's document and tag to a card. build copies both
 * identifiers from a Customer, derives the card type from the POS configuration, zeroes the fee
 * flag and returns the same instance for chaining. isValid only checks that document and tag are
 * non-empty. toJson4 delegates to JsonModel's toJsonString, whose output uses the SerializedName
 * keys.
 */
package core.loyalty;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import core.beerpass.net.PosIntegration;

public class CardRegistration implements JsonModel<CardRegistration> {

    @SerializedName("nrDocumento")
    private String document;

    @SerializedName("idTAG")
    private String tagId;

    @SerializedName("idTipoCartao")
    private int cardType;

    @SerializedName("stCobrancaTarifa")
    private int chargeFee;


    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public int getChargeFee() {
        return chargeFee;
    }

    public void setChargeFee(int chargeFee) {
        this.chargeFee = chargeFee;
    }

    /**
     * Overwrites all four fields on this instance without validating, so a caller must check
     * isValid before sending; a customer lacking document or tag still produces an object here.
     */
    public CardRegistration build(Customer customer, PosIntegration pos) {

        setDocument(customer.getDocument());
        setTagId(customer.getTagId());
        setCardType(pos.isPostpaid() ? 1 : 0);
        setChargeFee(0);

        return this;
    }

    @Override
    public boolean isValid () {

        if (document == null || document.isEmpty())
            return false;

        if (tagId == null || tagId.isEmpty())
            return false;

        return true;
    }

    @Override
    public String toJson4() {
        return toJsonString();
    }
}
