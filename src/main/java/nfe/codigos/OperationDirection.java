/*
 * Maps entry and exit operations to codes "0" and "1"; fromCode returns null otherwise.
 */
package nfe.codigos;

public enum OperationDirection implements CodedEnum {
	ENTRADA("0"),
	SAIDA("1");

	private OperationDirection(final String code) {
		this.code = code;
	}

	final String code;

	@Override
	public String getCode() {
		return code;
	}
	
	public static OperationDirection fromCode( final String code ) {
		return CodedEnum.findByCode(OperationDirection.class, code);
	}

}
