package nfe.codigos;

public enum PurchasePresence implements CodedEnum {
	/** Não se aplica */
	NA("0"), 
	
	/** Operação presencial */
	PRESENCIAL("1"),
	
	/** Operação não presencial, pela Internet. */
	NAO_PRESENCIAL_INTERNET("2"),
	
	/** Operação não presencial, Teleatendimento (Call Center) */
	NAO_PRESENCIAL_TELEATENDIMENTO("3"),
	
	/** Entrega em domicílio */
	ENTREGA_DOMICILIO("4"),
	
	/** Operação não presencial OUTROS */
	NAO_PRESENCIAL_OUTROS("9");

	private PurchasePresence(final String code) {
		this.code = code;
	}

	final String code;
	@Override
	public String getCode() {
		return code;
	}
	
	/**
	 * Codes run "0" to "4" and then "9". "5" to "8" have no constant and return null, as does
	 * null.
	 */
	public static PurchasePresence fromCode( final String code ) {
		return CodedEnum.findByCode(PurchasePresence.class, code);
	}
}
