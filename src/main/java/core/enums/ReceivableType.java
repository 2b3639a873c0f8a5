/*
 * fromName matches a constant name ignoring case and returns null for null or unknown input.
 */
package core.enums;

public enum ReceivableType {
    BILLS_COLLECTION,
    PROMISSORY_NOTE,
    CONSIGNED_NOTE,
    ;

    public static ReceivableType fromName(String name) {
        for (ReceivableType type : values()) {
            if (type.name().equalsIgnoreCase(name)) return type;
        }
        return null;
    }
}
