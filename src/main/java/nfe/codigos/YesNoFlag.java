/*
 * Maps no/yes to codes "0"/"1".
 */
package nfe.codigos;

public enum YesNoFlag implements CodedEnum{
	/**
	 * Unlike YesNoOption, where NAO is "2", this enum codes NAO as "0".
	 */
	NAO("0"),
	SIM("1");
	
	YesNoFlag(final String code) {
		this.code = code;
	}

	@Override
	public String getCode() {
		return code;
	}

	final String code;
	
	public static YesNoFlag fromCode( final String code ) {
		return CodedEnum.findByCode(YesNoFlag.class, code);
	}
	
}
