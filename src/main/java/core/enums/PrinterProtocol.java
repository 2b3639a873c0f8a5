package core.enums;

/**
 * Conjuntos de comandos de impressora que a nuvem grava em command_type (os nomes de
 * {@code br.com.mibezo.core.enums.CommandSet}).
 */
public enum PrinterProtocol {
    ESCPOS,
    ESCBEMA,
    DHTML,
    PPLB,
    BPLB,
    ZPL;

    public String getCode() {
        return name();
    }
}
