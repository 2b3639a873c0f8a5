/*
 * Pairs each integration payment code with a point-of-sale payment type. Lookups scan the values
 * in declaration order and return null when nothing matches.
 */
package core.consumption.model;

public enum PaymentMethod {

    MONEY("cash", core.enums.PaymentMethod.MONEY),
    DEBIT("debit-card", core.enums.PaymentMethod.DEBIT_CARD),
    CREDIT("credit-card", core.enums.PaymentMethod.CREDIT_CARD);

    private final String code;
    private final core.enums.PaymentMethod paymentType;

    PaymentMethod(String code, core.enums.PaymentMethod paymentType) {
        this.code = code;
        this.paymentType = paymentType;
    }

    /**
     * Calls equals on its argument, so callers must pass a non-null type.
     */
    public static PaymentMethod fromPaymentType(core.enums.PaymentMethod paymentType) {
        for (PaymentMethod method : values())
            if (paymentType.equals(method.getPaymentType()))
                return method;
        return null;
    }

    public static PaymentMethod fromCode(String code) {
        for (PaymentMethod method : values())
            if (code.equals(method.getCode()))
                return method;
        return null;
    }

    public static String codeForType(core.enums.PaymentMethod paymentType) {
        // The null check here is needed because fromPaymentType calls equals on its argument.
        if (paymentType == null) return null;
        PaymentMethod method = PaymentMethod.fromPaymentType(paymentType);
        if (method == null) return null;
        return method.getCode();
    }

    public String getCode() {
        return code;
    }

    public core.enums.PaymentMethod getPaymentType() {
        return paymentType;
    }
}
