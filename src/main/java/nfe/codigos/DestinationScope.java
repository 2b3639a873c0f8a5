/*
 * Maps each destination scope to its one-digit code and back; fromCode returns null for any code
 * not listed here.
 */
package nfe.codigos;

public enum DestinationScope implements CodedEnum {
	   INTERNA("1"),
	   INTERESTADUAL("2"),
	   EXTERIOR("3");

	private DestinationScope(final String code) {
		this.code = code;
	}

	final String code;
	@Override
	public String getCode() {
		return code;
	}
	

	public static DestinationScope fromCode( final String code ) {
		return CodedEnum.findByCode(DestinationScope.class, code);
	}
}
