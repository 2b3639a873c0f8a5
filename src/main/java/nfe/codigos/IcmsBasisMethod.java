package nfe.codigos;

/**
 * Modalidade de definição da base de cálculo do ICMS.
 */
public enum IcmsBasisMethod implements CodedEnum {
	/** Margem Valor Agregado (%) */
	MARGEM_VALOR_AGREGADO("0"),
	/** Pauta (valor) */
	PAUTA("1"),
	/** Preço Tabelado Máx (valor) */
	PRECO_TABELADO_MAX("2"),
	/** Valor da operação */
	VALOR_OPERACAO("3");
	
	private IcmsBasisMethod(final String code) {
		this.code = code;
	}

	final String code;

	@Override
	public String getCode() {
		return code;
	}
	
	/**
	 * Codes start at "0". A null or unknown code yields null, so callers must check the result.
	 */
	public static IcmsBasisMethod fromCode( final String code ) {
		return CodedEnum.findByCode(IcmsBasisMethod.class, code);
	}
}
