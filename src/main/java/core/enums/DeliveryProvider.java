/*
 * Lists delivery providers with a display name and a boolean flag, and maps a constant's exact
 * identifier back to its value.
 */
package core.enums;

public enum DeliveryProvider {

	IFOOD_V2("iFood", false), 
	FOODY_DELIVERY("Foody Delivery", true);
	
	private final String displayName;
	private final boolean flag;

	DeliveryProvider(String displayName, boolean flag) {
		this.displayName = displayName;
		this.flag = flag;
	}

	/**
	 * Matches against name(), not the display name. "IFOOD_V2" finds IFOOD_V2, while "iFood", an
	 * unknown string or null all return null.
	 */
	public static DeliveryProvider findByName(String name) {
		if (name == null) {
			return null;
		}
		for (DeliveryProvider item : DeliveryProvider.values()) {
			if (item.name().equals(name)) {
				return item;
			}
		}
		return null;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public boolean isFlagged() {
		return this.flag;
	}

}
