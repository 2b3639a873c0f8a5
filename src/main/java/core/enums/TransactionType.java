/*
 * fromName matches either name ignoring case and returns null for null or unknown input.
 */
package core.enums;

public enum TransactionType {
    WITHDRAWAL, DELIVERY;

    public static TransactionType fromName(String name) {
        for (TransactionType type : values()) {
            if (type.name().equalsIgnoreCase(name)) return type;
        }
        return null;
    }
}
