/*
 * Carries a point-of-sale sync request with the user, status id, a list of dynamic closing
 * entries, closing settings, and update, approve and reopen flags. isValid checks only the status
 * id and the closing entries.
 */
package core.config.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import core.model2.CashClosingSettings;
import core.data.model.pos.DynamicClosing;
import core.enums.FieldType;
import app.validation.annotation.Validate;

import java.util.List;

public class PosSync implements JsonModel<PosSync> {

    @SerializedName("user_id")
    private String userId;

    @SerializedName("user_name")
    private String userName;

    @SerializedName("pos_status_id")
    private String posStatusId;

    /**
     * Must be non-null for isValid to pass, and each entry is validated by its own isValid.
     */
    @SerializedName("dynamic_closing")
    private List<DynamicClosing> dynamicClosing;

    /**
     * config, userId and userName are not checked by isValid, so callers must handle them being
     * null.
     */
    @SerializedName("config")
    private CashClosingSettings config;

    @SerializedName("update_values")
    @Validate(type = FieldType.BOOLEAN)
    private boolean updateValues;

    @SerializedName("approved")
    @Validate(type = FieldType.BOOLEAN)
    private boolean approved;

    @SerializedName("reopen")
    private boolean reopen;

    public PosSync() {
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPosStatusId() {
        return posStatusId;
    }

    public List<DynamicClosing> getDynamicClosing() {
        return dynamicClosing;
    }

    public CashClosingSettings getConfig() {
        return config;
    }

    public boolean isUpdateValues() {
        return updateValues;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isReopen() {
        return reopen;
    }

    @Override
    public boolean isValid() {
        boolean result = true;

        if (getPosStatusId() == null || getPosStatusId().isEmpty())
            return false;

        // An empty list passes this check and the loop below. A null element inside the list would
        // throw NullPointerException at the isValid call.
        if (getDynamicClosing() == null)
            return false;

        for (DynamicClosing dynamicClosing : getDynamicClosing()) {
            if (!dynamicClosing.isValid())
                return false;
        }

        return result;
    }

}
