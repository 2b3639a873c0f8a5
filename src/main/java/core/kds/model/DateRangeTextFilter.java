/*
 * Filter pairing an update-time window with a free-text term. Both bounds are tagged as TIMESTAMP
 * fields for @Validate and the text carries a 191 character maximum; the class itself stores and
 * returns the strings as given.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import core.enums.FieldType;
import core.model.JsonModel;

public class DateRangeTextFilter implements JsonModel<DateRangeTextFilter> {

    @Validate(type = FieldType.TIMESTAMP)
    @SerializedName("updated_from")
    private String updatedFrom;

    @Validate(type = FieldType.TIMESTAMP)
    @SerializedName("updated_to")
    private String updatedTo;

    /**
     * The length limit is an annotation attribute only; setText itself accepts longer text.
     */
    @SerializedName("text")
    @Validate(maxLength = 191)
    private String text;

    public String getUpdatedFrom() {
        return updatedFrom;
    }

    public void setUpdatedFrom(String updatedFrom) {
        this.updatedFrom = updatedFrom;
    }

    public String getUpdatedTo() {
        return updatedTo;
    }

    public void setUpdatedTo(String updatedTo) {
        this.updatedTo = updatedTo;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
