/*
 * Mutable holder of six string fields with plain getters and setters and no validation, so any
 * field stays null until it is set. An instance is passed to fillOrder along with the order JSON.
 */
package core.integration;

public class OrderData {
	
	private String id;
	
	private String label;
	
	private String type;
	
	private String reference;
	
	private String note;
	
	private String extra;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
