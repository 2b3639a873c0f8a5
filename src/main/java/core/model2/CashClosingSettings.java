/*
 * Holds the cash-closing options: a closing form stored as a SplitMode constant name, several
 * blocking flags, and two fields marked @TransientField. The form is read back through
 * getClosingFormEnum, which yields null for empty or unknown names, and getClosingFormName builds
 * on that. isValid accepts only a name that SplitMode knows. useByPaymentMethod picks the
 * BY_PAYMENT_METHOD form, and stamp and getOriginal assign a fresh id and equal timestamps.
 * toPrettyJson and format give two separate JSON renderings.
 */
package core.model2;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import core.annotations.TransientField;

import core.enums.SplitMode;

import core.model.JsonModel;

import core.serializers.ClosingConfigSerializer;

import java.util.UUID;

public class CashClosingSettings implements JsonModel<CashClosingSettings> {

	@SerializedName("_id")
	private String id;

	@SerializedName("closing_form")
	private String closingForm;

	@SerializedName("two_steps")
	private boolean twoSteps;

	@SerializedName("closing_by_user")
	private boolean closingByUser;

	@SerializedName("block_with_pending_tap")
	private boolean blockWithPendingTap;

	@SerializedName("block_with_pending_delivery")
	private boolean blockWithPendingDelivery;

	@SerializedName("block_with_pending_attendance")
	private boolean blockWithPendingAttendance;

	@SerializedName("disable_operational_info")
	private boolean disableOperationalInfo;

	@TransientField
	@SerializedName("pos_status")
	private String posStatus;

	@TransientField
	@SerializedName("last_open_pos")
	private boolean lastOpenPos;

	@SerializedName("createdAt")
	private String createdAt;

	@SerializedName("updatedAt")
	private String updatedAt;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClosingForm() {
		return closingForm;
	}

	public void setClosingForm(String closingForm) {
		this.closingForm = closingForm;
	}

	public String getClosingFormName() {
		// Returns the SplitMode's getValue for the stored form, or null whenever
		// getClosingFormEnum yields null.
		SplitMode enumeration = getClosingFormEnum();

		return FormatUtils.isNull(enumeration) ? null : enumeration
				.getValue();
	}

	public SplitMode getClosingFormEnum() {
		// Empty or null text returns null before it reaches valueOf, which would otherwise throw.
		if (FormatUtils.isEmptyText(getClosingForm())) {
			return null;
		}

		// valueOf is exact and case-sensitive. A stored name that differs only in case fails,
		// prints a stack trace and gives null.
		try {
			return SplitMode.valueOf(getClosingForm());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean isTwoSteps() {
		return twoSteps;
	}

	public void setTwoSteps(boolean twoSteps) {
		this.twoSteps = twoSteps;
	}

	public boolean isClosingByUser() {
		return closingByUser;
	}

	public void setClosingByUser(boolean closingByUser) {
		this.closingByUser = closingByUser;
	}

	public boolean isBlockWithPendingTap() {
		return blockWithPendingTap;
	}

	public void setBlockWithPendingTap(boolean blockWithPendingTap) {
		this.blockWithPendingTap = blockWithPendingTap;
	}

	public boolean isBlockWithPendingDelivery() {
		return blockWithPendingDelivery;
	}

	public void setBlockWithPendingDelivery(boolean blockWithPendingDelivery) {
		this.blockWithPendingDelivery = blockWithPendingDelivery;
	}

	public boolean isBlockWithPendingAttendance() {
		return blockWithPendingAttendance;
	}

	public void setBlockWithPendingAttendance(
			boolean blockWithPendingAttendance) {
		this.blockWithPendingAttendance = blockWithPendingAttendance;
	}

	public boolean isDisableOperationalInfo() {
		return disableOperationalInfo;
	}

	public void setDisableOperationalInfo(boolean disableOperationalInfo) {
		this.disableOperationalInfo = disableOperationalInfo;
	}

	public String getPosStatus() {
		return posStatus;
	}

	public void setPosStatus(String posStatus) {
		this.posStatus = posStatus;
	}

	public boolean isLastOpenPos() {
		return lastOpenPos;
	}

	public void setLastOpenPos(boolean lastOpenPos) {
		this.lastOpenPos = lastOpenPos;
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

	/**
	 * Stores BY_PAYMENT_METHOD.toString(). getClosingFormEnum reads the form back with valueOf, so
	 * the two agree as long as that toString returns the constant name.
	 */
	public CashClosingSettings useByPaymentMethod() {
		setClosingForm(SplitMode.BY_PAYMENT_METHOD.toString());
		return this;
	}

	@Override
	public boolean isValid() {
		try {
			SplitMode.valueOf(getClosingForm());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public String toPrettyJson() {
		return new GsonBuilder().registerTypeAdapter(getClass(),
				new ClosingConfigSerializer()).serializeNulls().create()
				.toJson(this);
	}

	/**
	 * Each call overwrites the id and both timestamps. updatedAt copies createdAt so that the two
	 * match.
	 */
	public CashClosingSettings stamp() {
		setId(UUID.randomUUID().toString());
		setCreatedAt(FormatUtils.nowDateTimeMillis());
		setUpdatedAt(getCreatedAt());

		return this;
	}

	public String format() {
		return FormatUtils.toJsonAlternate(this, false);
	}

	@Override
	public CashClosingSettings getOriginal() {
		return stamp();
	}

}
