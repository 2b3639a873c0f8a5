/*
 * Maps each emission type to its code for the invoice and back. fromCode matches exactly, so "8",
 * which no constant carries, returns null.
 */
package nfe.codigos;

public enum EmissionType implements CodedEnum {
	NORMAL("1"),
	CONTINGENCIA_FS_IA("2"),
	CONTINGENCIA_SCAN("3"),
	CONTINGENCIA_DPEC("4"),
	CONTINGENCIA_FS_DA("5"),
	CONTINGENCIA_SVC_AN("6"),
	CONTINGENCIA_SVC_RS("7"),
	CONTINGENCIA("9");

	private EmissionType(final String code) {
		this.code = code;
	}

	final String code;
	
	@Override
	public String getCode() {
		return code;
	}
	
	public static EmissionType fromCode( final String code ) {
		return CodedEnum.findByCode(EmissionType.class, code);
	}
}
