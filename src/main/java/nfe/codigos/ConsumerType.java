package nfe.codigos;

/**
 * Tipo de operação com o consumidor final ou não...
 */
public enum ConsumerType implements CodedEnum {
	
	/** Normal */
	NORMAL("0"),
	
	/** Consumidor final */
	CONSUMIDOR_FINAL("1");
	
	private ConsumerType(final String code) {
		this.code = code;
	}

	final String code;

	@Override
	public String getCode() {
		return code;
	}
	
	/**
	 * Any code other than "0" or "1", including null, returns null.
	 */
	public static ConsumerType fromCode( final String code ) {
		return CodedEnum.findByCode(ConsumerType.class, code);
	}


}
