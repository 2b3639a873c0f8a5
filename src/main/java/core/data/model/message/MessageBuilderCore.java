package core.data.model.message;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.json.NotificationSerializer;
import core.model.JsonModel;

/**
 * Mensagem enviada aos aplicativos conectados: tipo, ação, corpo e código de origem, datada em build().
 */
public class MessageBuilderCore implements JsonModel<MessageBuilderCore> {

    @SerializedName("type")
    private String type;

    @SerializedName("action")
    private String action;

    @SerializedName("body")
    private JsonObject body;

    @SerializedName("code")
    private String code;

    @SerializedName("date")
    private String date;

    public void setType(String type) {
        this.type = type;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setBody(JsonObject body) {
        this.body = body;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public MessageBuilderCore build() {
        date = FormatUtils.nowDateTimeMillis();
        return this;
    }

    public String getDate() {
        return date;
    }

    public String getSource() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return action;
    }

    public JsonObject getArguments() {
        return body;
    }

    @Override
    public String toPrettyJson() {
        return new GsonBuilder().registerTypeAdapter(getClass(), new NotificationSerializer()).serializeNulls().create().toJson(this);
    }
}
