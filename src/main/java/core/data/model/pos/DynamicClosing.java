package core.data.model.pos;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.config.model.User;
import core.data.json.closing.DynamicClosingJsonSerializer;
import core.data.model.closing.PaymentLine;
import core.data.mongo.UserDao;
import core.model.JsonModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Fechamento dinâmico: os valores de um caixa agrupados por configuração de pagamento (e por operador),
 * com o registrado nas vendas e o declarado no fechamento.
 */
public class DynamicClosing implements JsonModel<DynamicClosing> {

    @SerializedName("id")
    private String id;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("name")
    private String name;

    @SerializedName("auto")
    private boolean auto;

    @SerializedName("payment_methods")
    private List<PaymentLine> paymentMethods = new ArrayList<>();

    public String getId() {
        return id;
    }

    /**
     * Configuração de pagamento (cartões) do grupo; vazia para as formas avulsas.
     */
    public String getCardInfo() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Chave de agrupamento no recibo: o operador.
     */
    public String getGroupKey() {
        return userId;
    }

    public User getUser() {
        return FormatUtils.isEmptyText(userId) ? null : new UserDao().findById(userId);
    }

    public String getName() {
        return name;
    }

    public boolean isAuto() {
        return auto;
    }

    public List<PaymentLine> getPaymentMethods() {
        if (paymentMethods == null) {
            paymentMethods = new ArrayList<>();
        }
        return paymentMethods;
    }

    public List<PaymentLine> getPaymentLines() {
        return getPaymentMethods();
    }

    public List<PaymentLine> getLines() {
        return getPaymentMethods();
    }

    /**
     * Os valores declarados, quando informados, devem ser números.
     */
    @Override
    public boolean isValid() {
        try {
            for (PaymentLine line : getPaymentMethods()) {
                FormatUtils.parseDecimalOrZero(line.getDeclared());
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    public DynamicClosing fromJson(String json) {
        return fromJson2(json);
    }

    @Override
    public JsonElement toJsonElement() {
        return new DynamicClosingJsonSerializer().serializeDynamicClosing(this, null, null);
    }

    @Override
    public String toPrettyJson() {
        return new GsonBuilder().registerTypeAdapter(getClass(), new DynamicClosingJsonSerializer()).serializeNulls().create().toJson(this);
    }
}
