/*
 * Holds an app registration read from JSON by Gson field names and judges it with isValid. The
 * registration is valid only when the app name and id are non-empty and the upper-cased reprint
 * value names a ReportType constant.
 */
package core.model2;

import com.google.gson.annotations.SerializedName;

import core.enums.ReportType;

import core.model.JsonModel;

public class AppRegistration implements JsonModel<AppRegistration> {

	@SerializedName("reprint")
	private String reprint;

	@SerializedName("id")
	private String id;

	@SerializedName("data")
	private String data;

	@SerializedName("app_id")
	private Integer appId;

	@SerializedName("app_name")
	private String appName;

	@SerializedName("pos_status_id")
	private String posStatusId;

	/**
	 * Upper-casing lets lowercase JSON text match ReportType constant names; a null reprint stays
	 * null.
	 */
	public String getUpperReprint() {
		return reprint == null ? null : reprint.toUpperCase();
	}

	public String getId() {
		return id;
	}

	public Integer getAppId() {
		return appId;
	}

	public void setAppId(Integer appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public String getPosStatusId() {
		return posStatusId;
	}

	public String getData() {
		return data;
	}

	@Override
	public boolean isValid() {
		if ((getAppName() == null) || getAppName().isEmpty()) {
			return false;
		}

		if ((getId() == null) || getId().isEmpty()) {
			return false;
		}

		// Returning here keeps a missing reprint from reaching valueOf, so it fails without
		// printing a stack trace.
		if (getUpperReprint() == null) {
			return false;
		}

		try {
			// valueOf throws for a name with no matching constant. The catch turns that into
			// false, so a reprint of "x" passes only if ReportType declares X.
			ReportType.valueOf(getUpperReprint());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
