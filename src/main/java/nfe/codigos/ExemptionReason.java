package nfe.codigos;

/**
 * Motivo da desoneração do ICMS (motDesICMS).
 */
public enum ExemptionReason implements CodedEnum {
	TAXI("1"),
	PRODUTOR_AGROPECUARIO("3"),
	FROTISTA_LOCADORA("4"),
	DIPLOMATICO_CONSULAR("5"),
	UTILITARIOS_MOTOCICLETAS_AMAZONIA("6"),
	SUFRAMA("7"),
	VENDA_ORGAO_PUBLICO("8"),
	OUTROS("9"),
	DEFICIENTE_CONDUTOR("10"),
	DEFICIENTE_NAO_CONDUTOR("11"),
	ORGAO_FOMENTO_DESENVOLVIMENTO_AGROPECUARIO("12"),
	OLIMPIADAS_RIO_2016("16"),
	SOLICITADO_PELO_FISCO("90");

	private ExemptionReason(final String code) {
		this.code = code;
	}

	final String code;

	@Override
	public String getCode() {
		return code;
	}

	public static ExemptionReason fromCode( final String code ) {
		return CodedEnum.findByCode(ExemptionReason.class, code);
	}
}
