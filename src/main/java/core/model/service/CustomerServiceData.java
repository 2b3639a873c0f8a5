/*
 * Identifies a customer service request and the seller handling it, as parsed from JSON. All five
 * fields are required, and the seller id must be at least 1.
 */
package core.model.service;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import core.model.JsonModel;
import core.enums.FieldType;

public class CustomerServiceData implements JsonModel<CustomerServiceData> {

	@SerializedName("customer_service_id")
	@Validate(required = true)
	private String customerServiceId;

	@SerializedName("request_id")
	@Validate(required = true)
	private String requestId;

	/**
	 * This is read from the customer_service_transfer_id key, not from a key named transfer_id.
	 */
	@SerializedName("customer_service_transfer_id")
	@Validate(required = true)
	private String transferId;

	@SerializedName("seller_id")
	@Validate(required = true, type = FieldType.INTEGER, minValue = 1)
	private Integer sellerId;

	@SerializedName("seller_name")
	@Validate(required = true)
	private String sellerName;

	public String getCustomerServiceId() {
		return customerServiceId;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getTransferId() {
		return transferId;
	}

	public Integer getSellerId() {
		return sellerId;
	}

	public String getSellerName() {
		return sellerName;
	}

}
