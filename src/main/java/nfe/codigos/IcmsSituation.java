package nfe.codigos;

/**
 * Tipos de CST para ICMS - Situacoes tributarias
 */
public enum IcmsSituation implements CodedEnum {
	/** Tributada com ICMS cobrado por substituicao tributaria */
	TRIBUTADA_COM_ICMS_SUBSTITUICAO("10"),

	/** Outros */
	OUTROS("90");

	/**
	 * Codes are two digits and only "10" and "90" exist, so other situation codes return null.
	 */
	IcmsSituation(final String code) {
		this.code = code;
	}

	final String code;
	@Override
	public String getCode() {
		return code;
	}
	
	public static IcmsSituation fromCode( final String code ) {
		return CodedEnum.findByCode(IcmsSituation.class, code);
	}
}
