package core.enums;

import java.text.Normalizer;

/**
 * Unidades federativas: o nome da constante é a sigla (UF), o código é o do IBGE.
 */
public enum BrazilianState {
    RO("Rondônia", 11),
    AC("Acre", 12),
    AM("Amazonas", 13),
    RR("Roraima", 14),
    PA("Pará", 15),
    AP("Amapá", 16),
    TO("Tocantins", 17),
    MA("Maranhão", 21),
    PI("Piauí", 22),
    CE("Ceará", 23),
    RN("Rio Grande do Norte", 24),
    PB("Paraíba", 25),
    PE("Pernambuco", 26),
    AL("Alagoas", 27),
    SE("Sergipe", 28),
    BA("Bahia", 29),
    MG("Minas Gerais", 31),
    ES("Espírito Santo", 32),
    RJ("Rio de Janeiro", 33),
    SP("São Paulo", 35),
    PR("Paraná", 41),
    SC("Santa Catarina", 42),
    RS("Rio Grande do Sul", 43),
    MS("Mato Grosso do Sul", 50),
    MT("Mato Grosso", 51),
    GO("Goiás", 52),
    DF("Distrito Federal", 53);

    private final String label;
    private final int code;

    BrazilianState(String label, int code) {
        this.label = label;
        this.code = code;
    }

    /**
     * Busca pelo nome do estado por extenso, sem diferenciar acentos nem maiúsculas ("Sao paulo" = SP).
     */
    public static BrazilianState parse(String label) {
        if (label == null) return null;
        String wanted = plain(label);
        for (BrazilianState state : values()) {
            if (plain(state.getLabel()).equals(wanted)) return state;
        }
        return null;
    }

    /**
     * Busca pela sigla (UF), sem diferenciar maiúsculas.
     */
    public static BrazilianState fromName(String name) {
        for (BrazilianState state : values()) {
            if (state.name().equalsIgnoreCase(name == null ? null : name.trim())) return state;
        }
        return null;
    }

    private static String plain(String text) {
        return Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }
}
