/*
 * Holds a card registered for turnstiles as a JsonModel keyed by manufacturer and card.
 * getValidReferences gathers the non-empty references plus the card itself. getOriginal stamps
 * updated_at and returns this same object.
 */
package core.model2;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import core.model.JsonModel;

import java.util.ArrayList;
import java.util.List;

public class TurnstileCard implements JsonModel<TurnstileCard> {

    @SerializedName("turnstile_unique_id")
    private String turnstileUniqueId;
    @SerializedName("manufacturer")
    private String manufacturer;
    @SerializedName("card")
    private String card;
    /**
     * This is stored under the JSON name "refences", and JSON readers and writers must use that
     * exact key.
     */
    @SerializedName("refences")
    private List<String> references;
    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("deleted_at")
    private String deletedAt;

    /**
     * For example, manufacturer "A" with card "123" gives "A_123". A null part is formatted as
     * "null", giving for example "null_123".
     */
    @Override
    public String getKey() {
        return String.format("%s_%s", this.getManufacturer(), this.getCard());
    }

    public String getTurnstileUniqueId() {
        return turnstileUniqueId;
    }

    public void setTurnstileUniqueId(String turnstileUniqueId) {
        this.turnstileUniqueId = turnstileUniqueId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public List<String> getReferences() {
        return references;
    }

    public void setReferences(List<String> references) {
        this.references = references;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * Builds a new list on each call, so changing it leaves references untouched. Empty entries
     * are dropped and the card is appended last: references ["x", ""] with card "9" give ["x",
     * "9"]. A card also listed in references appears twice.
     */
    public List<String> getValidReferences() {
        List<String> references = new ArrayList<>();
        if (!FormatUtils.isNull(this.getReferences())) {
            for (String reference : this.getReferences()) {
                if (!FormatUtils.isEmptyText(reference)) {
                    references.add(reference);
                }
            }
        }
        if (!FormatUtils.isEmptyText(this.getCard())) {
            references.add(this.getCard());
        }
        return references;
    }

    public TurnstileCard touchUpdatedAt() {
        setUpdatedAt(FormatUtils.nowDateTimeMillis());
        return this;
    }

    /**
     * This does not copy: it refreshes updated_at on this object and returns it.
     */
    @Override
    public TurnstileCard getOriginal() {
        return this.touchUpdatedAt();
    }

}
