/*
 * Filter with a single point-of-sale status id, settable and read as a plain string without
 * validation.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

public class PosStatusFilter implements Filter<PosStatusFilter> {

    @SerializedName("pos_status_id")
    private String posStatusId;

    public String getPosStatusId() {
        return posStatusId;
    }

    public void setPosStatusId(String posStatusId) {
        this.posStatusId = posStatusId;
    }

}
