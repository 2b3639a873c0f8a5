/*
 * Maps the company tax regime to codes "1", "2" and "3", and back.
 */
package nfe.codigos;

public enum TaxRegime implements CodedEnum {
	SIMPLES_NACIONAL ("1"), 
	SIMPLES_NACIONAL_EXCESSO_RECEITA_BRUTA("2"), 
	
	/** Regime normal. */
	REGIME_NORMAL("3");

	@Override
	public String getCode() {
		return code;
	}

	private TaxRegime(final String code) {
		this.code = code;
	}
	
	final String code;
	
	/**
	 * Any other code, including null, returns null.
	 */
	public static TaxRegime fromCode( final String code ) {
		return CodedEnum.findByCode(TaxRegime.class, code);
	}
}
