/*
 * Pairs each label with a PaymentMethod, where PDV and REMOVE have none, and looks types up in
 * either direction with PDV as the fallback.
 */
package core.integration4;

import core.enums.PaymentMethod;

public enum PaymentType {
    MONEY("Dinheiro", PaymentMethod.MONEY),
    DEBIT("Débito", PaymentMethod.DEBIT_CARD),
    CREDIT("Crédito", PaymentMethod.CREDIT_CARD),
    PIX("Pix", PaymentMethod.PIX),
    PDV("Compra PDV", null),
    REMOVE("Remocao", null);

    private String label;
    private PaymentMethod method;

    PaymentType(String s, PaymentMethod paymentMethod) {
        this.label = s;
        this.method = paymentMethod;
    }

    /**
     * Needs a non-null method, which labelOf checks first. Returns null when nothing matches, and
     * PDV and REMOVE never match because their method is null.
     */
    public static PaymentType fromMethod(PaymentMethod method) {
        for(PaymentType type : values()) {
            if(method.equals(type.getMethod())) {
                return type;
            }
        }

        return null;
    }

    /**
     * Labels match exactly and case-sensitively, and any unknown label falls back to PDV.
     */
    public static PaymentType fromLabel(String label) {
        for(PaymentType type : values()) {
            if(label.equals(type.getLabel())) {
                return type;
            }
        }

        return PDV;
    }

    public static String labelOf(PaymentMethod method) {
        if(method == null) {
            return PDV.getLabel();
        }

        PaymentType type = fromMethod(method);
        if(type == null) {
            type = PDV;
        }

        return type.getLabel();
    }

    public String getLabel() {
        return this.label;
    }

    public PaymentMethod getMethod() {
        return this.method;
    }
}
