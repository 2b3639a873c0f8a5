package core.enums;

public enum DeviceType {
    PRINTER,
    LABEL_PRINTER,
    BALANCE
}
