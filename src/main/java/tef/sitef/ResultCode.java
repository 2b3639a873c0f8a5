/*
 * Maps the native library's int status codes to constants that carry a user-facing message and a
 * fatal flag. Callers look up a raw code with fromCode, then ask getMessageFor for the text, which
 * still answers when the lookup found nothing.
 */
package tef.sitef;

public enum ResultCode {

    SUCCESS(0, "Sucesso na execução da funçãos.", false),
    CONTINUE(10000, "Deve ser chamada a rotina de continuidade do processo.", false),
    NOT_INIT(-1, "Módulo não iniciado.", true),
    CANCELED(-2, "Operação cancelada pelo operador.", false),
    INVALID_OPERATION(-3, "Operação invalida.", true),
    MEMORY_ERROR(-4, "Falta de memória no PDV.", true),
    NOT_ACCESS(-5, "Sem comunicação com o SiTef.", false),
    CANCELED_CUSTOMER(-6, "Operação cancelada pelo usuário.", false),
    RESERVED_7(-7, "Reservado.", false),
    OUTDATED(-8, "Biblioteca desatualizada.", true),
    FUNCTION_CONTINUE_ERROR(-9, "Operação não iniciada.", true),
    PARAM_REQUIRED_NOT_FOUND(-10, "Parametro obrigatório não informado.", true),
    ERROR_FUNCTION_EXEC(-12, "Erro na rotina da função iterativa.", true),
    DOCUMENT_NOT_FOUND(-13, "Documento fical não encontrado.", true),
    CANCELED_SISTEM(-15, "Operação cancelada pela automação.", false),
    PARAM_INVALID(-20, "Parametro invalido.", true),
    WORD_DENIED(-21, "Palavra proibida.", true),
    ERROR_ACCESS_FILE(-30, "Erro de acesso ao arquivo.", true),
    TRANSACTION_DENIED_SERVER(-40, "Transação negada pelo servidor.", true),
    INVALID_DATA(-41, "Dados inválidos.", true),
    RESERVED_42(-42, "Reservado.", false),
    PINPAD_ERROR(-43, "Erro no Pinpad.", true),
    UNSECURED_TRANSACTION(-50, "Transação não segura.", true),
    INTERNAL_ERROR(-100, "Erro interno no módulo.", true);

    private String message;
    private int code;
    /**
     * Fixed for each constant: success, continue, the cancellations and the reserved codes are all
     * non-fatal.
     */
    private boolean fatal;

    private ResultCode(int code, String message, boolean fatal) {
        this.code = code;
        this.message = message;
        this.fatal = fatal;
    }

    /**
     * Scans every constant in order and returns null for any code not listed, such as -11 or any
     * positive value other than 10000, so callers must handle null.
     */
    public static ResultCode fromCode(int code) {
        for (ResultCode err : ResultCode.values()) {
            if (err.getCode() == code) {
                return err;
            }
        }
        return null;
    }

    /**
     * Uses the constant's message when there is one; with null it falls back on the raw code, so 5
     * gives the authorizer-denial text while -11 gives the internal-error text.
     */
    public static String getMessageFor(ResultCode resultCode, int code) {
        if (resultCode != null) {
            return resultCode.getMessage();
        } else if (code > 0) {
            return "Negada pelo autorizador.";
        }
        return "Erro interno na rotina";
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFatal() {
        return fatal;
    }
}
