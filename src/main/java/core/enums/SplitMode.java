/*
 * Maps each split mode to a string value; BY_CARD_BRAND's value is "dynamic", not its name.
 */
package core.enums;

public enum SplitMode {

    SIMPLE("simple"),
    BY_PAYMENT_METHOD("by_method"),
    BY_CARD_BRAND("dynamic");

    private final String value;

    SplitMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
