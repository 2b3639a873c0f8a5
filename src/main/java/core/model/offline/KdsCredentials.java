/*
 * Carries the credentials for one KDS entry as parsed from JSON. Every field is required, each
 * string needs at least one character and the app id must be at least 1.
 */
package core.model.offline;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import core.model.JsonModel;
import core.enums.FieldType;

public class KdsCredentials implements JsonModel<KdsCredentials> {

	@SerializedName("unique_id")
	@Validate(required = true, minLength = 1)
	private String uniqueId;

	@SerializedName("kds_id")
	@Validate(required = true, minLength = 1)
	private String kdsId;

	@SerializedName("app_id")
	@Validate(required = true, type = FieldType.INTEGER, minValue = 1)
	private Integer appId;

	@SerializedName("app_key")
	@Validate(required = true, minLength = 1)
	private String appKey;

	@SerializedName("app_name")
	@Validate(required = true, minLength = 1)
	private String appName;

	@SerializedName("login")
	@Validate(required = true, minLength = 1)
	private String login;

	@SerializedName("password")
	@Validate(required = true, minLength = 1)
	private String password;

	/**
	 * The model key is the unique_id value, not kds_id.
	 */
	@Override
	public String getKey() {
		return uniqueId;
	}

	public String getKdsId() {
		return kdsId;
	}

	public Integer getAppId() {
		return appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppName() {
		return appName;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

}
