/*
 * One line of a transfer, parsed from JSON, with all three of its fields required.
 */
package core.model.transfer;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import core.model.JsonModel;
import core.enums.FieldType;

public class TransferItem implements JsonModel<TransferItem> {

	@SerializedName("request_id")
	@Validate(required = true)
	private String requestId;

	@SerializedName("offline_sale_product_id")
	@Validate(required = true)
	private String offlineSaleProductId;

	/**
	 * The amount must be strictly above zero, so 0 fails; as a primitive it reads as 0 when the
	 * key is absent.
	 */
	@SerializedName("amount")
	@Validate(required = true, type = FieldType.DOUBLE, greaterThan = 0)
	private double amount;

	public String getRequestId() {
		return requestId;
	}

	public String getOfflineSaleProductId() {
		return offlineSaleProductId;
	}

	public double getAmount() {
		return amount;
	}
}
