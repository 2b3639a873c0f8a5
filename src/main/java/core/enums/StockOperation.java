package core.enums;

public enum StockOperation {
    ADD,
    DEC
}
