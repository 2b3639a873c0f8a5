package nfe.codigos;

/**
 * Codes are "0" and "1". Any other string, including null, returns null from fromCode.
 */
public enum IntermediaryType implements CodedEnum {
	/** Operacao  sem interveniencia de intermediador (site ou plataforma) */
	SEM_INTERMEDIADOR("0"),

	/** Operacao em site ou plataforma de terceiros (intermediadores/marketplace) */
	COM_INTERMEDIADOR("1");

	private IntermediaryType(final String code) {
		this.code = code;
	}

	final String code;

	@Override
	public String getCode() {
		return code;
	}
	
	public static IntermediaryType fromCode( final String code ) {
		return CodedEnum.findByCode(IntermediaryType.class, code);
	}
}
