/*
 * Transport choices for a scale. fromName ignores case by upper-casing its input and returns null
 * for null or unknown names.
 */
package balance;

public enum ConnectionType {
    DLL,
    SERIAL,
    DIRECT,;

    public static ConnectionType fromName(String name) {
        if (name == null) {
            return null;
        }

        for (ConnectionType item : values()) {
            if (item.name().equals(name.toUpperCase())) {
                return item;
            }
        }

        return null;
    }
}
