package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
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

    @SerializedName("sale_id")
    private String saleId;

    @SerializedName("pos_status_id")
    private String posStatusId;

    @SerializedName("app_id")
    private Integer appId;

    @SerializedName("seller_id")
    private String sellerId;

    @SerializedName("status_id")
    private String statusId;

    @SerializedName("justification")
    private String justification;

    @SerializedName("source_status")
    private String sourceStatus;

    @SerializedName("source_code")
    private String sourceCode;

    @SerializedName("force_update")
    private boolean forceUpdate;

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
