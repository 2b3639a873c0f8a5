/*
 * Carries a cancellation request: the target order id, the canceling seller, a justification and a
 * no-sale flag. Order.cancel and Order.markNoSale copy the seller and justification from it.
 * isValid requires a non-empty order id, a positive seller id and a justification of at most 200
 * characters.
 */
package core.order;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.model.JsonModel;

import lombok.Getter;

@Getter
public class OrderCancel implements JsonModel<OrderCancel> {

    @SerializedName("customer_service_id")
    private String customerServiceId;

    @SerializedName("seller_cancel_id")
    private Integer sellerCancelId;

    @SerializedName("no_sale")
    private boolean noSale;

    @SerializedName("justification_cancel")
    private String justificationCancel;

    @Override
    public boolean isValid() {
        if (getCustomerServiceId() == null || getCustomerServiceId().isEmpty()) return false;

        if (getSellerCancelId() == null || getSellerCancelId() <= 0) return false;

        if (!FormatUtils.isEmptyText(getJustificationCancel()) && getJustificationCancel().length() > 200) {
            return false;
        }

        return true;
    }
}
