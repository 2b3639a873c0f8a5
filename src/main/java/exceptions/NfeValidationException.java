package exceptions;

/**
 * Dados da NF-e / NFC-e que não passam nas regras de validação dos grupos (nfe.group e afins).
 */
public class NfeValidationException extends Exception {
    public NfeValidationException(String message) {
        super(message);
    }
}
