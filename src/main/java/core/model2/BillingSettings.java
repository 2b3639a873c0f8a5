/*
 * Holds two billing flags, show balance and use optionals, plus an id and creation and update
 * times. stamp gives the object a random UUID id and sets both timestamps to the same current
 * time. getOriginal runs stamp, so each call replaces the id and times on this same instance.
 * toPrettyJson serializes through BalanceConfigSerializer and keeps null fields.
 */
package core.model2;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import core.model.JsonModel;

import core.serializers.BalanceConfigSerializer;

import java.util.Date;
import java.util.UUID;

public class BillingSettings implements JsonModel<BillingSettings> {

	@SerializedName("_id")
	private String id;

	@SerializedName("show_balance")
	private boolean showBalance;

	@SerializedName("use_optionals")
	private boolean useOptionals;

	@SerializedName("createdAt")
	private String createdAt;

	@SerializedName("updatedAt")
	private String updatedAt;

	public BillingSettings() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean getShowBalance() {
		return showBalance;
	}

	public void setShowBalance(boolean showBalance) {
		this.showBalance = showBalance;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public boolean getUseOptionals() {
		return this.useOptionals;
	}

	public void setUseOptionals(boolean useOptionals) {
		this.useOptionals = useOptionals;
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

	public BillingSettings self() {
		return this;
	}

	@Override
	public String toPrettyJson() {
		// Each call builds a new Gson that registers BalanceConfigSerializer for this class.
		// serializeNulls makes null fields appear as JSON null instead of being dropped.
		return new GsonBuilder().registerTypeAdapter(getClass(),
				new BalanceConfigSerializer()).serializeNulls().create()
				.toJson(this);
	}

	public BillingSettings stamp() {

		setId(UUID.randomUUID().toString());
		// createdAt is set first so that updatedAt copies the identical string, which keeps both
		// equal on a freshly stamped record.
		setCreatedAt(new FormatUtils().formatDateTimeMillis(new Date(System.currentTimeMillis())));
		setUpdatedAt(getCreatedAt());

		return this;
	}

	@Override
	public BillingSettings getOriginal() {
		return stamp();
	}

}
