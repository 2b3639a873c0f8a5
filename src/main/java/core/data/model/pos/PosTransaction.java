package core.data.model.pos;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Transferência do dinheiro excedente do caixa para a conta bancária, feita no fechamento.
 */
public class PosTransaction implements JsonModel<PosTransaction> {

    @SerializedName("pos_status_id")
    private String posStatusId;

    @SerializedName("bank_id")
    private String bankId;

    @SerializedName("value")
    private String value;

    public PosTransaction(String posStatusId, String bankId, String value) {
        this.posStatusId = posStatusId;
        this.bankId = bankId;
        this.value = value;
    }
}
