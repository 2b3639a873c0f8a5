package nfe.codigos;

public enum TaxIncidence implements CodedEnum {
	/** Exigível */
	EXIGIVEL("1"),
	/** Não incidência */
	NAO_INCIDENCIA("2"),
	/** Isenção */
	ISENCAO("3"),
	/** Exportação */
	EXPORTACAO("4"),
	/** Imunidade */
	IMUNIDADE("5"),
	/** Exigibilidade Suspensa por Decisão Judicial */
	SUSPENSA_JUDICIAL("6"),
	/** Exigibilidade Suspensa por Procedimento Administrativo */
	SUSPENSA_PROC_ADMINISTRATIVO("7");

	private TaxIncidence(final String code) {
		this.code = code;
	}

	final String code;

	@Override
	public String getCode() {
		return code;
	}
	
	/**
	 * Codes run "1" to "7" with no gaps. Other values, including null, return null.
	 */
	public static TaxIncidence fromCode( final String code ) {
		return CodedEnum.findByCode(TaxIncidence.class, code);
	}
}
