package nfe.codigos;

/**
 * Tipos de calculo do PIS.
 */
public enum PisCalcMethod implements CodedEnum {
	/** A tributação (cálculo do imposto) é feita com base na aliquota ad valorem e produto dos valores monetarios */
	ALIQUOTA ("Aliq"),

	/** A tributação (cálculo do imposto) é feita baseada na quantidade do produto, expressa em unidade de medida apropriada*/
	QUANTIDADE("Qtde"),

	/** Não tributado */
	NAO_TRIBUTADO("NT"),

	/** Outro tipo de tributação (sem ser aliquota ou quantidade especificada) */
	OUTRO("Outr");

	/**
	 * Codes are text, not digits. PisGroup appends them to "PIS" to name the XML element, e.g.
	 * "PISAliq", so changing a code changes the written tag.
	 */
	PisCalcMethod(final String code) {
		this.code = code;
	}

	@Override
	public String getCode() {
		return code;
	}

	final String code;
	
	public static PisCalcMethod fromCode( final String code ) {
		return CodedEnum.findByCode(PisCalcMethod.class, code);
	}
}
