package nfe.codigos;

/**
 * Modalidade do frete.
 */
public enum FreightResponsibility implements CodedEnum {
	/** Contratação do Frete por conta do Emitente (CIF) */
	CONTA_EMITENTE("0"),
	/** Contrata do Frete por conta do Destinatário/Remetente (FOB) */
	CONTA_DESTINATARIO("1"),
	/** Contratação do Frete por conta de Terceiros */
	CONTA_TERCEIROS("2"),
	/** Sem frete */
	SEM_FRETE("9");

	private FreightResponsibility(final String code) {
		this.code = code;
	}

	final String code;

	@Override
	public String getCode() {
		return code;
	}
	
	/**
	 * Codes are not contiguous: "9" follows "2", so "3" to "8" find nothing and return null.
	 */
	public static FreightResponsibility fromCode( final String code ) {
		return CodedEnum.findByCode(FreightResponsibility.class, code);
	}
}
