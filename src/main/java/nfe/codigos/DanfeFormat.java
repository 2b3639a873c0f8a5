package nfe.codigos;

/**
 * Formato de impressão do DANFE (tpImp).
 */
public enum DanfeFormat implements CodedEnum {
	/** Sem geração de DANFE */
	SEM_DANFE("0"),
	/** DANFE normal, retrato */
	DANFE_RETRATO("1"),
	/** DANFE normal, paisagem */
	DANFE_PAISAGEM("2"),
	/** DANFE simplificado */
	DANFE_SIMPLIFICADO("3"),
	/** DANFE NFC-e */
	DANFE_NFCE("4"),
	/** DANFE NFC-e em mensagem eletrônica */
	DANFE_NFCE_MENSAGEM("5");

	private DanfeFormat(final String code) {
		this.code = code;
	}

	final String code;

	@Override
	public String getCode() {
		return code;
	}

	public static DanfeFormat fromCode( final String code ) {
		return CodedEnum.findByCode(DanfeFormat.class, code);
	}
}
