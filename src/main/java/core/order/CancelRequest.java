/*
 * Holds a cancellation request read from JSON through its Gson field names and checks it with
 * isValid; OrderSheet.applyCancel copies its seller cancel id, seller cancel name and
 * justification onto an order sheet.
 */
package core.order;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.annotations.ExportedField;
import core.model.JsonModel;

import java.math.BigDecimal;

public class CancelRequest implements JsonModel<CancelRequest> {
    @ExportedField
    @SerializedName("customer_service_id")
    private String customerServiceId;

    @ExportedField
    @SerializedName("request_id")
    private String requestId;

    @ExportedField
    @SerializedName("offline_sale_product_id")
    private String offlineSaleProductId;

    @ExportedField
    @SerializedName("seller_cancel_id")
    private Integer sellerCancelId;

    @ExportedField
    @SerializedName("seller_cancel_name")
    private String sellerCancelName;

    @ExportedField
    @SerializedName("justification_cancel")
    private String justificationCancel;

    @ExportedField
    @SerializedName("amount")
    private String amount;

    @ExportedField
    @SerializedName("app_name")
    private String appName;

    public String getCustomerServiceId() {
        return customerServiceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getOfflineSaleProductId() {
        return offlineSaleProductId;
    }

    public Integer getSellerCancelId() {
        return sellerCancelId;
    }

    public String getSellerCancelName() {
        return sellerCancelName;
    }

    public String getJustificationCancel() {
        return justificationCancel;
    }

    public String getAmount() {
        return amount;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Rejects the request when app name, customer service id or request id is null or empty, or
     * when seller cancel id is null, zero or negative; the justification and amount rules follow.
     */
    @Override
    public boolean isValid() {
        if (this.getAppName() == null || this.getAppName().isEmpty() ||
                this.getCustomerServiceId() == null || this.getCustomerServiceId().isEmpty() ||
                this.getRequestId() == null || this.getRequestId().isEmpty() ||
                this.getSellerCancelId() == null || this.getSellerCancelId() <= 0) {
            return false;
        }

        // A justification is optional, but when it has text it may hold at most 200 characters, so
        // a 201-character text fails.
        if (!FormatUtils.isEmptyText(this.getJustificationCancel()) && this.getJustificationCancel().length() > 200) {
            return false;
        }

        // Only a request naming an offline sale product needs an amount, and that amount must be
        // above zero. compareTo gives -1, 0 or 1, so "< 1" rejects both "0.00" (0) and "-3" (-1),
        // while "5" (1) passes.
        if (this.getOfflineSaleProductId() != null &&
                (this.getAmount() == null || this.getAmount().isEmpty() || new BigDecimal(this.getAmount()).compareTo(BigDecimal.ZERO) < 1)) {
            return false;
        }

        return true;
    }
}
