package tef.ntk;

/**
 * Códigos de retorno das funções da PGWebLib (PWRET_*).
 */
public enum ResultCode {

    OK(0),
    FROMHOSTPENDTRN(-2599),
    MOREDATA(-2497),
    DISPLAY(-2495),
    NOTHING(-2493),
    // não existe na PGWebLib: fora da faixa de um Int16, nunca é devolvido
    AUTORIZED(Integer.MIN_VALUE);

    private int code;

    ResultCode(int code) {
        this.code = code;
    }

    public static ResultCode fromCode(short code) {
        for (ResultCode result : ResultCode.values()) {
            if (result.code == code) {
                return result;
            }
        }
        return null;
    }
}
