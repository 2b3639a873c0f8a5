package core.enums;

public enum CashRegisterStatus {
    OPEN(1),
    CLOSED(2),
    CANCELED(3);

    private final Integer value;

    CashRegisterStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
