package core.enums;

/**
 * Tipos de forma de pagamento: o código ("type" da forma de pagamento e "method" do pagamento da venda)
 * e o id numérico fixo da forma de pagamento, quando a nuvem o fixa.
 */
public enum PaymentMethod {
    MONEY("MONEY", 1),
    CHECK("CHECK", 2),
    CREDIT_CARD("CREDIT", 3),
    DEBIT_CARD("DEBIT", 4),
    VOUCHER("VOUCHER", 10),
    STORE_CREDIT("STORE_CREDIT", 12),
    BILLING("BILLING", 13),
    PIX("PIX", null),
    LOYALTY_POINTS("LOYALTY_POINTS", null);

    private final String code;
    private final Integer numericCode;

    PaymentMethod(String code, Integer numericCode) {
        this.code = code;
        this.numericCode = numericCode;
    }

    public static PaymentMethod fromCode(String code) {
        for (PaymentMethod method : values()) {
            if (method.getCode().equalsIgnoreCase(code)) return method;
        }
        return null;
    }

    public static PaymentMethod fromNumericCode(Integer numericCode) {
        if (numericCode == null) return null;
        for (PaymentMethod method : values()) {
            if (numericCode.equals(method.getNumericCode())) return method;
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public Integer getNumericCode() {
        return numericCode;
    }
}
