package core.enums;

public enum OrderType {
    WITHDRAWAL, DELIVERY, NORMAL;

    public static OrderType fromName(String name) {
        for (OrderType type : values()) {
            if (type.name().equalsIgnoreCase(name)) return type;
        }
        return null;
    }
}
