/*
 * Enumerates payment methods; the PayGo driver maps credit, debit and voucher to their own card
 * type codes and every other method to one shared code.
 */
package tef.model;

public enum PaymentMethod {
    CREDIT,
    DEBIT,
    VOUCHER,
    PAGSEGURO,
    PICPAY,
    MERCADOPAGO,
    PIX,
    OTHER
}
