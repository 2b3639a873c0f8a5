/*
 * Holds one print request: the target PrintPoint, a report type name, an object id, data lines, a
 * reprint flag, a status, a log and times. getTypeEnum turns the type string into a ReportType,
 * and getTypeName and isPrintable both build on that lookup, treating empty or unknown types as
 * nameless and not printable. getData creates its list on first access. stamp and getOriginal set
 * a new id and equal timestamps, and toPrettyJson serializes through PrintLogSerializer with nulls
 * kept.
 */
package core.model2;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import core.enums.ReportType;

import core.model.JsonModel;

import core.printer.model.PrintPoint;

import core.json.PrintLogSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrintJob implements JsonModel<PrintJob> {

	@SerializedName("_id")
	private String id;

	@SerializedName("print_point")
	private PrintPoint printPoint;

	@SerializedName("type")
	private String type;

	@SerializedName("objectId")
	private String objectId;

	@SerializedName("data")
	private List<String> data;

	@SerializedName("reprint")
	private boolean reprint;

	@SerializedName("status")
	private String status;

	@SerializedName("log")
	private String log;

	@SerializedName("printAt")
	private String printAt;

	@SerializedName("createdAt")
	private String createdAt;

	@SerializedName("updatedAt")
	private String updatedAt;

	public PrintJob() {
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ReportType getTypeEnum() {
		if (FormatUtils.isEmptyText(getType())) {
			return null;
		}

		// An unknown or wrong-case name falls into the catch and returns null without logging
		// anything.
		try {
			return ReportType.valueOf(getType());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the ReportType's description, or null for an empty or unknown type.
	 */
	public String getTypeName() {
		ReportType enumeration = getTypeEnum();

		if (FormatUtils.isNull(enumeration)) {
			return null;
		}

		return enumeration.getDescription();
	}

	public boolean isPrintable() {
		ReportType enumeration = getTypeEnum();

		if (FormatUtils.isNull(enumeration)) {
			return false;
		}

		// Every known type except CONSIGNED and LABELS is printable; a missing or unknown type is
		// not.
		return !Arrays.asList(ReportType.CONSIGNED, ReportType.LABELS).contains(enumeration);
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public List<String> getData() {
		// Lazily creates and stores an empty list, so this never returns null and items a caller
		// adds to the returned list persist on the job.
		if (data == null) {
			setData(new ArrayList<String>());
		}

		return data;
	}

	public void setData(List<String> data) {
		this.data = data;
	}

	public PrintPoint getPrintPoint() {
		return printPoint;
	}

	public void setPrintPoint(PrintPoint printPoint) {
		this.printPoint = printPoint;
	}

	public boolean isReprint() {
		return reprint;
	}

	public void setReprint(boolean reprint) {
		this.reprint = reprint;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getPrintAt() {
		return printAt;
	}

	public void setPrintAt(String printAt) {
		this.printAt = printAt;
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

	@Override
	public String toPrettyJson() {
		return new GsonBuilder().registerTypeAdapter(getClass(),
				new PrintLogSerializer()).serializeNulls().create()
				.toJson(this);
	}

	public PrintJob stamp() {

		// The field is assigned directly because there is no setId. createdAt is set first so that
		// updatedAt copies it.
		id = FormatUtils.randomUuid();
		setCreatedAt(FormatUtils.nowDateTimeMillis());
		setUpdatedAt(getCreatedAt());

		return this;
	}

	@Override
	public PrintJob getOriginal() {
		return stamp();
	}

}
