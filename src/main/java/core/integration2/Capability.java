package core.integration2;

/**
 * Capabilities an integration offers to the sale, payment and barcode flows.
 */
public enum Capability {

	ASYNC_SALE_NOTIFY,
	SALE_ACTION,
	BARCODE,
	GIFT_CARD,
	PAYMENT;

	public static Capability fromName(String name) {
		for (Capability capability : values()) {
			if (capability.name().equalsIgnoreCase(name)) {
				return capability;
			}
		}
		return null;
	}
}
