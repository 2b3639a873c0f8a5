/*
 * Maps the labels used by Beerpass payments to the core payment methods. Three constants have a
 * card type, and the others have none.
 */
package core.beerpass;

public enum PaymentMethod {
    MONEY("Dinheiro",         core.enums.PaymentMethod.MONEY),
    DEBIT("Débito",           core.enums.PaymentMethod.DEBIT_CARD),
    CREDIT("Crédito",         core.enums.PaymentMethod.CREDIT_CARD),
    PDV("Compra PDV",         null),
    BONUS("bonus",            null),
    REMOVE("Remocao", null);

    PaymentMethod(String label, core.enums.PaymentMethod cardType){
        this.label = label;
        this.cardType = cardType;
    }
    private final String                        label;
    private final core.enums.PaymentMethod   cardType;

    /**
     * Returns the first constant whose card type equals the argument. A null argument is not
     * allowed, because equals is called on it.
     */
    public static PaymentMethod fromCardType(core.enums.PaymentMethod type){
        for(PaymentMethod item : values())
            if(type.equals(item.getCardType()))
                return item;
        return null;
    }

    /**
     * The label must match exactly, including case. Any unknown label falls back to PDV instead of
     * null.
     */
    public static PaymentMethod fromLabel(String text){
        for(PaymentMethod item : values())
            if(text.equals(item.getLabel()))
                return item;
        return PaymentMethod.PDV;
    }

    /**
     * A null or unmapped card type gives the PDV label.
     */
    public static String labelForCardType(core.enums.PaymentMethod cardType){
        if(cardType == null)
            return PDV.getLabel();
        PaymentMethod paymentMethod = PaymentMethod.fromCardType(cardType);
        if(paymentMethod == null)
            paymentMethod = PDV;
        return paymentMethod.getLabel();
    }

    public String getLabel() {
        return label;
    }

    public core.enums.PaymentMethod getCardType() {
        return cardType;
    }
}
