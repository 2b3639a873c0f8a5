/*
 * Describes a status change for one product of an offline sale, as parsed from JSON. The status,
 * product id and app id are required, with the app id at least 1. The app and seller details are
 * optional, though a seller id that is given must be at least 1.
 */
package core.model.offline;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import core.model.JsonModel;
import core.enums.FieldType;

public class OfflineSaleStatus implements JsonModel<OfflineSaleStatus> {

	/**
	 * Any status outside the six listed values fails validation.
	 */
	@SerializedName("status")
	@Validate(required = true, allowedValues = { "OPENED", "START", "DOING", "CONCLUDED", "DELIVERED", "CANCELED" })
	private String status;

	@SerializedName("offline_sale_product_id")
	@Validate(required = true)
	private String offlineSaleProductId;

	@SerializedName("app_id")
	@Validate(required = true, type = FieldType.INTEGER, minValue = 1)
	private Integer appId;

	@SerializedName("app_name")
	@Validate(type = FieldType.STRING)
	private String appName;

	@SerializedName("app_type")
	@Validate(type = FieldType.STRING)
	private String appType;

	@SerializedName("seller_id")
	@Validate(type = FieldType.INTEGER, minValue = 1)
	private Integer sellerId;

	@SerializedName("seller_name")
	@Validate(type = FieldType.STRING)
	private String sellerName;

	/**
	 * These last three fields carry no validation rules, so they may be missing or empty.
	 */
	@SerializedName("source_transfer_name")
	private String sourceTransferName;

	@SerializedName("transfer_code")
	private String transferCode;

	@SerializedName("justification")
	private String justification;

	public String getStatus() {
		return status;
	}

	public String getOfflineSaleProductId() {
		return offlineSaleProductId;
	}

	public Integer getAppId() {
		return appId;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppType() {
		return appType;
	}

	public Integer getSellerId() {
		return sellerId;
	}

	public String getSellerName() {
		return sellerName;
	}

	public String getSourceTransferName() {
		return sourceTransferName;
	}

	public String getTransferCode() {
		return transferCode;
	}

	public String getJustification() {
		return justification;
	}
}
