package core.enums;

/**
 * Tipos de item.
 */
public enum ItemKind {
    /** Item simples */
    SIMPLE(0),
    /** Item de combo */
    COMBO(1),
    /** Item de processo produtivo */
    PRODUCTIVE_PROCESS(2),
    /** Item de produção automática */
    AUTOMATIC_PRODUCTION(3);

    /**
     * Stored apart from ordinal, so reordering constants leaves these codes unchanged.
     */
    private final int code;

    ItemKind(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
