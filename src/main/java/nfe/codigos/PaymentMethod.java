package nfe.codigos;

/**
 * Meio de pagamento (tPag).
 */
public enum PaymentMethod implements CodedEnum {
	DINHEIRO("01"),
	CHEQUE("02"),
	CARTAO_CREDITO("03"),
	CARTAO_DEBITO("04"),
	CREDITO_LOJA("05"),
	VALE_ALIMENTACAO("10"),
	VALE_REFEICAO("11"),
	VALE_PRESENTE("12"),
	VALE_COMBUSTIVEL("13"),
	BOLETO_BANCARIO("15"),
	DEPOSITO_BANCARIO("16"),
	PIX("17"),
	TRANSFERENCIA_BANCARIA("18"),
	PROGRAMA_FIDELIDADE("19"),
	SEM_PAGAMENTO("90"),
	OUTROS("99");

	private PaymentMethod(final String code) {
		this.code = code;
	}

	final String code;

	@Override
	public String getCode() {
		return code;
	}

	public static PaymentMethod fromCode( final String code ) {
		return CodedEnum.findByCode(PaymentMethod.class, code);
	}
}
