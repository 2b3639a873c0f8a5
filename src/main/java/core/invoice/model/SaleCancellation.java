package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.annotations.ExportedField;
import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Dados do cancelamento de uma venda (enviados ao cancelar e guardados em "canceled" da venda).
 */
@Getter
@Setter
public class SaleCancellation implements JsonModel<SaleCancellation> {

    @ExportedField
    @SerializedName("sale_id")
    private String saleId;

    @ExportedField
    @SerializedName("pos_status_id")
    private String posStatusId;

    @ExportedField
    @SerializedName("app_id")
    private Integer appId;

    @ExportedField
    @SerializedName("seller_id")
    private String sellerId;

    @ExportedField
    @SerializedName("status_id")
    private String statusId;

    @ExportedField
    @SerializedName("justification")
    private String justification;

    @ExportedField
    @SerializedName("source_status")
    private String sourceStatus;

    @ExportedField
    @SerializedName("source_code")
    private String sourceCode;

    @ExportedField
    @SerializedName("force_update")
    private boolean forceUpdate;

    @ExportedField
    @SerializedName("restored_products")
    private List<Product> restoredProducts = new ArrayList<>();

    public String getReason() {
        return justification;
    }

    public void setReason(String reason) {
        setJustification(reason);
    }

    @Override
    public boolean isValid() {
        return !FormatUtils.isEmptyText(saleId) && !FormatUtils.isEmptyText(posStatusId);
    }
}
