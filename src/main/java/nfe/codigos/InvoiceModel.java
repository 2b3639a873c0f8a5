/*
 * Maps the two invoice models to their two-digit codes.
 */
package nfe.codigos;

public enum InvoiceModel implements CodedEnum {
	/** Modelo da NF-e convencional */
	MODELO_55("55"),
	
	/** Modelo da NFC-e eletrônica */
	MODELO_65("65");

	private InvoiceModel(final String code) {
		this.code = code;
	}

	@Override
	public String getCode() {
		return code;
	}

	public static InvoiceModel fromCode( final String code ) {
		return CodedEnum.findByCode(InvoiceModel.class, code);
	}
	/**
	 * Declared after its use in the constructor, which Java allows for instance fields.
	 */
	final String code;
}
