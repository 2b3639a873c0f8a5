package core.enums;

public enum ServiceType {
    CONSUME,
    TAKE_AWAY;

    public static ServiceType parse(String name) {
        for (ServiceType type : values()) {
            if (type.name().equalsIgnoreCase(name)) return type;
        }
        return null;
    }
}
