/*
 * Maps yes/no to codes "1"/"2".
 */
package nfe.codigos;

public enum YesNoOption implements CodedEnum {
	SIM("1"),
	/**
	 * Unlike YesNoFlag, where NAO is "0", this enum codes NAO as "2".
	 */
	NAO("2");

	private YesNoOption(final String code) {
		this.code = code;
	}

	final String code;
	@Override
	public String getCode() {
		return code;
	}

	public static YesNoOption fromCode( final String code ) {
		return CodedEnum.findByCode(YesNoOption.class, code);
	}
}
