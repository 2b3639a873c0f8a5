package core.enums;

public enum PortionSize {
    NORMAL(1),
    LARGE(2);

    private final int value;

    PortionSize(int value) {
        this.value = value;
    }

    public static PortionSize fromName(String name) {
        for (PortionSize size : values()) {
            if (size.name().equalsIgnoreCase(name)) return size;
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
