/*
 * A transfer request parsed from JSON, holding the customer service and transfer ids, the transfer
 * items, and the user, seller and app behind it. Every field is required, and the three numeric
 * ids must each be at least 1.
 */
package core.model.transfer;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import core.model.JsonModel;
import core.enums.FieldType;

import java.util.ArrayList;
import java.util.List;

public class TransferRequest implements JsonModel<TransferRequest> {

	@SerializedName("customer_service_id")
	@Validate(required = true)
	private String customerServiceId;

	/**
	 * This is read from the customer_service_transfer_id key.
	 */
	@SerializedName("customer_service_transfer_id")
	@Validate(required = true)
	private String transferId;

	/**
	 * The item list must be present as an array, with a minimum of 1 set on it.
	 */
	@SerializedName("transfer_items")
	@Validate(required = true, type = FieldType.ARRAY, minValue = 1)
	private List<TransferItem> transferItems;

	@SerializedName("user_id")
	@Validate(required = true, type = FieldType.INTEGER, minValue = 1)
	private Integer userId;

	@SerializedName("seller_id")
	@Validate(required = true, type = FieldType.INTEGER, minValue = 1)
	private Integer sellerId;

	@SerializedName("seller_name")
	@Validate(required = true)
	private String sellerName;

	@SerializedName("app_id")
	@Validate(required = true, type = FieldType.INTEGER, minValue = 1)
	private Integer appId;

	@SerializedName("app_name")
	@Validate(required = true)
	private String appName;

	public String getCustomerServiceId() {
		return customerServiceId;
	}

	public String getTransferId() {
		return transferId;
	}

	/**
	 * The list is created empty on its first read, so callers never get null even when the JSON
	 * left it out.
	 */
	public List<TransferItem> getTransferItems() {
		if (transferItems == null) {
			transferItems = new ArrayList<>();
		}

		return transferItems;
	}

	public Integer getUserId() {
		return userId;
	}

	public Integer getSellerId() {
		return sellerId;
	}

	public String getSellerName() {
		return sellerName;
	}

	public Integer getAppId() {
		return appId;
	}

	public String getAppName() {
		return appName;
	}
}
