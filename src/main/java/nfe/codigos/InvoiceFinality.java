/*
 * Maps each invoice finality to codes "1" through "4", in declaration order.
 */
package nfe.codigos;

public enum InvoiceFinality implements CodedEnum {
	/** Normal */
	NORMAL("1"),

	/** Complementar */
	COMPLEMENTAR("2"),

	/** Ajuste */
	AJUSTE("3"),

	/** Devolução de Mercadoria */
	DEVOLUCAO_MERCADORIA("4");

	final String code;
	@Override
	public String getCode() {
		return code;
	}
	
	
	private InvoiceFinality(final String code) {
		this.code = code;
	}
	
	/**
	 * Returns null for any unlisted code, such as "0" or "5".
	 */
	public static InvoiceFinality fromCode( final String code ) {
		return CodedEnum.findByCode(InvoiceFinality.class, code);
	}
}
