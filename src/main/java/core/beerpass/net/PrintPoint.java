/*
 * Holds one print point id, read from or written to the "id" JSON key.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class PrintPoint implements JsonModel<PrintPoint>{

    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
