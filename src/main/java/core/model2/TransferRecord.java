/*
 * Holds one transfer entry: a type, an optional reference, a list of data lines, a status and a
 * log, plus an id and times. The constructors set the content, stamp adds a random UUID id and
 * equal creation and update times, and getOriginal runs stamp. Apart from setReference, fields
 * change only through the constructors and stamp.
 */
package core.model2;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import core.model.JsonModel;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TransferRecord implements JsonModel<TransferRecord> {

	@SerializedName("_id")
	private String id;

	@SerializedName("reference")
	private String reference;

	@SerializedName("type")
	private String type;

	@SerializedName("data")
	private List<String> data;

	@SerializedName("status")
	private String status;

	@SerializedName("log")
	private String log;

	@SerializedName("createdAt")
	private String createdAt;

	@SerializedName("updatedAt")
	private String updatedAt;

	public TransferRecord() {
	}

	public TransferRecord(String type, List<String> data,
						  String status, String log) {
		// Passes a null reference to the five-argument constructor.
		this(type, null, data, status, log);
	}

	public TransferRecord(String type, String reference, List<String> data,
						  String status, String log) {
		this.type = type;
		this.reference = reference;
		// Keeps the caller's list reference without copying it, so later changes to that list show
		// in this record.
		this.data = data;
		this.status = status;
		this.log = log;
	}

	public String getId() {
		return id;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getType() {
		return type;
	}

	public List<String> getData() {
		return data;
	}

	public String getStatus() {
		return status;
	}

	public String getLog() {
		return log;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public TransferRecord stamp() {
		id = UUID.randomUUID().toString();

		// Both values come from one formatted time, so updatedAt equals createdAt after stamping.
		// Calling stamp again replaces the id and both times.
		createdAt = FormatUtils.formatDateTimeMillis(new Date(System
				.currentTimeMillis()));
		updatedAt = createdAt;

		return this;
	}

	@Override
	public TransferRecord getOriginal() {
		return stamp();
	}

}
