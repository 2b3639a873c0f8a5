/*
 * Maps rural fund purposes to codes; the set is not contiguous, and one code has two digits.
 */
package nfe.codigos;

/**
* Finalidade do repasse rural
*/
public enum RuralFundType implements CodedEnum {
	USO_AGROPECUARIA("3"),
	OUTROS("9"),
	ORGAO_FOMENTO_DESENVOLVIMENTO_AGROPECUARIO("12");

	private RuralFundType(final String code) {
		this.code = code;
	}

	final String code;

	@Override
	public String getCode() {
		return code;
	}
	
	/**
	 * "12" must match whole: "1" or "2" return null.
	 */
	public static RuralFundType fromCode( final String code ) {
		return CodedEnum.findByCode(RuralFundType.class, code);
	}

}
