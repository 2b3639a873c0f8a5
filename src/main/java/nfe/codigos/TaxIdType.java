/*
 * Maps CPF and CNPJ to their tag names, without implementing CodedEnum.
 */
package nfe.codigos;

public enum TaxIdType {
	CPF("CPF"),
	CNPJ("CNPJ");
	
	private TaxIdType(final String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	final String code;
	
	/**
	 * Exact, case-sensitive match; "cpf" or null return null.
	 */
	public static TaxIdType fromCode( final String code ) {
		for (TaxIdType value : TaxIdType.values()) {
			if ( value.getCode().equals(code) ) {
				return value;
			}
		}
		return null;
	}
}
