package core.enums;

public enum ChargeType {
    SHIPPING
}
