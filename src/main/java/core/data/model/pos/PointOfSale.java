package core.data.model.pos;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.application.Application;
import core.data.model.device.LegacyPrintPoint;
import core.data.mongo.PrintPointDao;
import core.json.PosSerializer;
import core.model.JsonModel;
import core.printer.model.PrintPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * PDV (caixa) com os seus movimentos de abertura e fechamento, gravado na coleção pointOfSales.
 */
public class PointOfSale implements JsonModel<PointOfSale> {

    @SerializedName("pointOfSaleId")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("number")
    private String number;

    @SerializedName("printPointId")
    private String printPointId;

    @SerializedName("printPointBalanceId")
    private String printPointBalanceId;

    @SerializedName("bankAccountId")
    private String bankAccountId;

    @SerializedName("contingency")
    private boolean contingency;

    @SerializedName("hasTotem")
    private boolean hasTotem;

    // Dinheiro que fica no caixa para a próxima abertura
    @SerializedName("value")
    private String value;

    @SerializedName("posStatus")
    private List<PosStatus> posStatuses = new ArrayList<>();

    @SerializedName("deletedAt")
    private String deletedAt;

    @SerializedName("updatedAt")
    private String updatedAt;

    // Aplicativo cujos redirecionamentos de impressão valem para este PDV
    private transient Application app;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getKey() {
        return id;
    }

    public String getPosId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPrintPointId() {
        return printPointId;
    }

    public void setPrintPointId(String printPointId) {
        this.printPointId = printPointId;
    }

    public String getPrintPointBalanceId() {
        return printPointBalanceId;
    }

    public void setPrintPointBalanceId(String printPointBalanceId) {
        this.printPointBalanceId = printPointBalanceId;
    }

    public String getBankAccountId() {
        return bankAccountId;
    }

    public void setBankAccountId(String bankAccountId) {
        this.bankAccountId = bankAccountId;
    }

    public boolean isContingency() {
        return contingency;
    }

    public void setContingency(boolean contingency) {
        this.contingency = contingency;
    }

    public boolean hasTotem() {
        return hasTotem;
    }

    public void setHasTotem(boolean hasTotem) {
        this.hasTotem = hasTotem;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Valor de abertura do próximo movimento: o dinheiro deixado no caixa.
     */
    public String getInitialAmount() {
        return FormatUtils.isEmptyText(value) ? "0" : value;
    }

    /**
     * Registra o dinheiro que permanece no caixa ao fechar o movimento.
     */
    public void addValue(String value) {
        this.value = value;
    }

    public List<PosStatus> getPosStatuses() {
        if (posStatuses == null) {
            posStatuses = new ArrayList<>();
        }
        return posStatuses;
    }

    public List<PosStatus> getStatuses() {
        return getPosStatuses();
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setApp(Application app) {
        this.app = app;
    }

    /**
     * Ponto de impressão do PDV, já com o redirecionamento do aplicativo, quando houver.
     */
    public PrintPoint getPrintPoint() {
        String id = app == null ? printPointId : app.resolveRedirect(printPointId);
        return FormatUtils.isEmptyText(id) ? null : new PrintPointDao().findActive(id);
    }

    public LegacyPrintPoint getPrintPointBalance() {
        return FormatUtils.isEmptyText(printPointBalanceId) ? null : new PrintPointDao().findActiveLegacy(printPointBalanceId);
    }

    public PointOfSale stamp() {
        updatedAt = FormatUtils.nowDateTimeMillis();
        return this;
    }

    public String toJson() {
        return toJson4();
    }

    public PointOfSale fromJson(String json) {
        return fromJson2(json);
    }

    /**
     * Projeção com os campos do PDV.
     */
    @Override
    public JSONObject toJsonObject() {
        return FieldProjection.of(this, null);
    }

    @Override
    public JsonElement toJsonElement() {
        return new PosSerializer().toJson(this, null, null);
    }

    @Override
    public String toPrettyJson() {
        return new GsonBuilder().registerTypeAdapter(getClass(), new PosSerializer()).serializeNulls().create().toJson(this);
    }
}
