/*
 * Holds a single payment key setup: whether it is installed, the key type and id, the receiver
 * name, location, zipcode, description and times. Its key is a fixed literal, so every instance
 * maps to the same key. stamp always moves updatedAt to now but fills createdAt only while it is
 * empty, so repeated stamping keeps the first creation time. requireInstance runs stamp.
 */
package core.model2;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import core.model.JsonModel;

import exceptions.ApiException;

public class PaymentKeyRecord implements JsonModel<PaymentKeyRecord> {

	@SerializedName("installed")
	private boolean installed;

	@SerializedName("key_type")
	private String keyType;

	@SerializedName("key_id")
	private String keyId;

	@SerializedName("receiver_name")
	private String receiverName;

	@SerializedName("location")
	private String location;

	@SerializedName("zipcode")
	private String zipcode;

	@SerializedName("description")
	private String description;

	@SerializedName("created_at")
	private String createdAt;

	@SerializedName("updated_at")
	private String updatedAt;

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	// uma só configuração de Pix: cada gravação substitui a anterior
	@Override
	public String getKey() {
		// The key is constant whatever the fields hold, so keyId does not affect it.
		return "pix";
	}

	/**
	 * Returns this same instance, not a copy.
	 */
	public PaymentKeyRecord self() {
		return this;
	}

	public PaymentKeyRecord stamp() {
		setUpdatedAt(FormatUtils.nowDateTimeMillis());

		// Example: a first stamp at time T sets both fields to T. A later stamp at time U gives
		// updatedAt U and leaves createdAt at T.
		if (FormatUtils.isEmptyText(getCreatedAt())) {
			setCreatedAt(getUpdatedAt());
		}

		return this;
	}

	@Override
	public PaymentKeyRecord requireInstance() throws ApiException {
		return stamp();
	}

}
