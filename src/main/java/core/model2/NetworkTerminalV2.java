/*
 * Holds a networked terminal record: ip and port as strings, the manufacturer, and creation,
 * update and deletion times, with unique_id as its key. Every lifecycle method goes through touch,
 * which writes the current time to updatedAt. assignNewId then sets a random id and copies that
 * time into createdAt, and markDeleted copies it into deletedAt. requireInstance only refreshes
 * updatedAt, and getOriginal assigns a new identity.
 */
package core.model2;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import core.model.JsonModel;

import exceptions.ApiException;

public class NetworkTerminalV2 implements JsonModel<NetworkTerminalV2> {

	@SerializedName("unique_id")
	private String uniqueId;

	@SerializedName("ip")
	private String ip;

	@SerializedName("port")
	private String port;

	@SerializedName("manufacturer")
	private String manufacturer;

	@SerializedName("created_at")
	private String createdAt;

	@SerializedName("updated_at")
	private String updatedAt;

	@SerializedName("deleted_at")
	private String deletedAt;

	@Override
	public String getKey() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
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

	public String getDeletedAt() {
		return deletedAt;
	}

	public void setDeletedAt(String deletedAt) {
		this.deletedAt = deletedAt;
	}

	public NetworkTerminalV2 touch() {
		setUpdatedAt(FormatUtils.nowDateTimeMillis());

		return this;
	}

	public NetworkTerminalV2 assignNewId() {
		// touch is called first so that createdAt can copy the fresh updatedAt. Example: at time T
		// both fields read T and the id is new.
		touch();

		setUniqueId(FormatUtils.randomUuid());
		setCreatedAt(getUpdatedAt());

		return this;
	}

	public NetworkTerminalV2 markDeleted() {
		// Deletion is recorded only as a timestamp equal to the new updatedAt; no other field is
		// cleared.
		touch();
		setDeletedAt(getUpdatedAt());

		return this;
	}

	@Override
	public NetworkTerminalV2 requireInstance() throws ApiException {
		return touch();
	}

	@Override
	public NetworkTerminalV2 getOriginal() {
		return assignNewId();
	}

}
