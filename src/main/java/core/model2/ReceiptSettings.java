/*
 * Holds receipt options, whether to show the address and whether to use sequential order numbers,
 * plus creation and update times. isEnableSequentialOrderNumber reads the nullable sequential flag
 * as false when it is unset. stamp sets updatedAt to now and fills createdAt only when it is
 * empty, and requireInstance runs stamp.
 */
package core.model2;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import core.model.JsonModel;

import exceptions.ApiException;

public class ReceiptSettings implements JsonModel<ReceiptSettings> {

	@SerializedName("show_address")
	private Boolean showAddress;

	@SerializedName("enable_sequential_order_number")
	private Boolean enableSequentialOrderNumber;

	@SerializedName("created_at")
	private String createdAt;

	@SerializedName("updated_at")
	private String updatedAt;

	public ReceiptSettings() {
	}

	public Boolean getShowAddress() {
		// Returns the raw Boolean, which may be null; this flag has no null-to-false accessor.
		return showAddress;
	}

	public void setShowAddress(Boolean showAddress) {
		this.showAddress = showAddress;
	}

	public boolean isEnableSequentialOrderNumber() {
		// Null reads as false, so an unset flag and an explicit false look the same through this
		// accessor.
		return (FormatUtils.isNull(getEnableSequentialOrderNumber()) ? false
				: getEnableSequentialOrderNumber());
	}

	public Boolean getEnableSequentialOrderNumber() {
		return enableSequentialOrderNumber;
	}

	public void setEnableSequentialOrderNumber(
			Boolean enableSequentialOrderNumber) {
		this.enableSequentialOrderNumber = enableSequentialOrderNumber;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public ReceiptSettings self() {
		return this;
	}

	public ReceiptSettings stamp() {
		setUpdatedAt(FormatUtils.nowDateTimeMillis());

		// Keeps the first creation time: once createdAt is set, later stamps change only
		// updatedAt.
		if (FormatUtils.isEmptyText(getCreatedAt())) {
			setCreatedAt(getUpdatedAt());
		}

		return this;
	}

	@Override
	public ReceiptSettings requireInstance() throws ApiException {
		return stamp();
	}

}
