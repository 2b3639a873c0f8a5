package nfe.codigos;

/**
 * Modalidade de determinação da base de cálculo do ICMS ST (modBCST).
 */
public enum ModBcStMode implements CodedEnum {
	/** Preço tabelado ou máximo sugerido */
	PRECO_TABELADO_MAX("0"),
	/** Lista Negativa (valor) */
	LISTA_NEGATIVA("1"),
	/** Lista Positiva (valor) */
	LISTA_POSITIVA("2"),
	/** Lista Neutra (valor) */
	LISTA_NEUTRA("3"),
	/** Margem Valor Agregado (%) */
	MARGEM_VALOR_AGREGADO("4"),
	/** Pauta (valor) */
	PAUTA("5"),
	/** Valor da operação */
	VALOR_OPERACAO("6");

	private ModBcStMode(final String code) {
		this.code = code;
	}

	final String code;

	@Override
	public String getCode() {
		return code;
	}

	public static ModBcStMode fromCode( final String code ) {
		return CodedEnum.findByCode(ModBcStMode.class, code);
	}
}
