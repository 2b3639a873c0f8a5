package nfe.codigos;

/**
 * Este tipo indica se o destinatário é um Contribuinte do ICMS ou não.
 */
public enum IcmsContributorType implements CodedEnum {
	/** Contribuinte ICMS */
	CONTRIBUINTE_ICMS("1"),
	/** Contribuinte isento de inscrição no cadastro de Contribuintes */
	CONTRIBUINTE_ISENTO_CADASTRO_CONTRIBUINTES("2"),
	/** Não Contribuinte */
	NAO_CONTRIBUINTE("9");
	
	IcmsContributorType(final String code) {
		this.code = code;
	}

	@Override
	public String getCode() {
		return code;
	}
	final String code;
	
	/**
	 * Only "1", "2" and "9" resolve. "3" to "8" have no constant and return null.
	 */
	public static IcmsContributorType fromCode( final String code ) {
		return CodedEnum.findByCode(IcmsContributorType.class, code);
	}
	
}
