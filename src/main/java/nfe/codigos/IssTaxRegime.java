package nfe.codigos;

/**
 * Regime da empresa junto ao órgão de fiscalização municipal.
 */
public enum IssTaxRegime implements CodedEnum {
	/** Microempresa municipal */
	MICROEMPRESA_MUNICIPAL("1"),
	/** Estimativa */
	ESTIMATIVA("2"),
	/** Sociedade profissionais */
	SOCIEDADE_PROFISSIONAIS("3"),
	/** Cooperativa */
	COOPERATIVA("4"),
	/** MEI */
	MEI("5"),
	/** Microempresa ou EPP do Simples Nacional */
	ME_EPP("6");

	private IssTaxRegime(final String code) {
		this.code = code;
	}

	final String code;

	@Override
	public String getCode() {
		return code;
	}
	
	/**
	 * Codes run "1" to "6" without gaps. Any other value, including null, returns null.
	 */
	public static IssTaxRegime fromCode( final String code ) {
		return CodedEnum.findByCode(IssTaxRegime.class, code);
	}
}
