/*
 * Carries one audit entry: a reference, an action, a model name, the original text, a JSONObject
 * of changes and an action time, each mapped to a JSON key by @SerializedName. The reference
 * doubles as the model's key through getKey, so entries sharing a reference share a key.
 */
package core.model2;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

import org.json.JSONObject;

public class AuditLog implements JsonModel<AuditLog> {

	@SerializedName("reference")
	private String reference;

	@SerializedName("action")
	private String action;

	@SerializedName("model")
	private String model;

	@SerializedName("original")
	private String original;

	@SerializedName("changes")
	private JSONObject changes;

	@SerializedName("actioned_at")
	private String actionedAt;

	/**
	 * The key is the reference, so an entry whose reference was never set has a null key.
	 */
	@Override
	public String getKey() {
		return getReference();
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * Plain getter for the original field. Its name differs from the getOriginal method that the
	 * other models in this package override.
	 */
	public String getOriginal2() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

	public JSONObject getChanges() {
		return changes;
	}

	public void setChanges(JSONObject changes) {
		this.changes = changes;
	}

	public String getActionedAt() {
		return actionedAt;
	}

	public void setActionedAt(String actionedAt) {
		this.actionedAt = actionedAt;
	}
}
