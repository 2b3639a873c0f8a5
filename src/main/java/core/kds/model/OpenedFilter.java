/*
 * Single optional "opened" flag; as a Boolean it is null when the key is absent.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class OpenedFilter implements JsonModel<OpenedFilter> {

    @SerializedName("opened")
    private Boolean opened;

    public Boolean getOpened() {
        return opened;
    }

}
