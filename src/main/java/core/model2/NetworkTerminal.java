/*
 * Holds a networked terminal's ip and port (both as strings), its manufacturer and its lifecycle
 * times, keyed by unique_id. touch moves updatedAt to now. assignNewId and markDeleted each call
 * touch first and then copy that same updatedAt into createdAt or deletedAt, so each pair of
 * timestamps holds equal strings. requireInstance only refreshes updatedAt, while getOriginal
 * gives the object a new id and a new creation time.
 */
package core.model2;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import core.model.JsonModel;

import exceptions.ApiException;

public class NetworkTerminal implements JsonModel<NetworkTerminal> {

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

	public NetworkTerminal touch() {
		setUpdatedAt(FormatUtils.nowDateTimeMillis());

		return this;
	}

	public NetworkTerminal assignNewId() {
		// touch runs before the id is set so that createdAt can reuse the fresh updatedAt. Any
		// existing id and createdAt are overwritten.
		touch();

		setUniqueId(FormatUtils.randomUuid());
		setCreatedAt(getUpdatedAt());

		return this;
	}

	public NetworkTerminal markDeleted() {
		// Deletion here only sets a timestamp: the other fields stay as they are, and deletedAt
		// equals the new updatedAt.
		touch();
		setDeletedAt(getUpdatedAt());

		return this;
	}

	@Override
	public NetworkTerminal requireInstance() throws ApiException {
		return touch();
	}

	@Override
	public NetworkTerminal getOriginal() {
		return assignNewId();
	}

}
