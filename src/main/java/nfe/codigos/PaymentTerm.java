/*
 * Maps payment terms to codes "0", "1" and "2"; unknown codes give null.
 */
package nfe.codigos;

public enum PaymentTerm implements CodedEnum {
	A_VISTA("0"),
	A_PRAZO("1"),
	OUTROS("2");

	private PaymentTerm(final String code) {
		this.code = code;
	}

	final String code;
	
	@Override
	public String getCode() {
		return code;
	}
	
	public static PaymentTerm fromCode( final String code ) {
		return CodedEnum.findByCode(PaymentTerm.class, code);
	}
}
