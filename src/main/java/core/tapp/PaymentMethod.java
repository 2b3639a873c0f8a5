/*
 * Maps local payment method codes to the labels the remote side uses, and back again. PDV and
 * REMOVE have no local code, and PDV is the fallback label for null or unknown input.
 */
package core.tapp;

public enum PaymentMethod {

    MONEY("Dinheiro", core.enums.PaymentMethod.MONEY),
    DEBIT("Débito", core.enums.PaymentMethod.DEBIT_CARD),
    CREDIT("Crédito", core.enums.PaymentMethod.CREDIT_CARD),
    PIX("PIX", core.enums.PaymentMethod.PIX),
    PDV("Compra PDV", null),
    REMOVE("Remocao", null);

    private final String label;
    private final core.enums.PaymentMethod code;

    PaymentMethod(String label, core.enums.PaymentMethod code) {
        this.label = label;
        this.code = code;
    }

    public static PaymentMethod fromCode(core.enums.PaymentMethod code) {
        // Returns null when nothing matches; a null code throws NullPointerException, and PDV and
        // REMOVE can never match because their codes are null.
        for (PaymentMethod method : PaymentMethod.values())
            if (code.equals(method.getCode()))
                return method;

        return null;
    }

    public static PaymentMethod fromLabel(String label) {
        // Matches labels exactly, so any unknown label maps to PDV; a null label throws.
        for (PaymentMethod method : PaymentMethod.values())
            if (label.equals(method.getLabel()))
                return method;

        return PDV;
    }

    public static String labelOf(core.enums.PaymentMethod code) {
        // Never returns null: a null or unmatched code gives "Compra PDV".
        if(code == null)
            return PDV.getLabel();

        PaymentMethod method = fromCode(code);
        if(method == null)
            method = PDV;

        return method.getLabel();
    }

    public String getLabel() {
        return label;
    }

    public core.enums.PaymentMethod getCode() {
        return code;
    }
}
