/*
 * Maps each goods origin to a one-digit code from "0" to "8", in declaration order.
 */
package nfe.codigos;

public enum GoodsOrigin implements CodedEnum {
	   NACIONAL("0"),
	   
	   ESTRANGEIRA_DIRETA("1"),
	   ESTRANGEIRA_INTERNA("2"),
	   
	   NACIONAL_CONT_IMP_40_70("3"),
	   NACIONAL_PRODUCAO_AJUSTES("4"),
	   NACIONAL_CONT_IMP_INF_40("5"),
	   ESTRANGEIRA_DIRETA_CAMEX("6"),
	   ESTRANGEIRA_INTERNO_CAMEX("7"),
	   NACIONAL_CONT_IMPO_SUP_70("8");
	   
	private GoodsOrigin(final String code) {
		this.code = code;
	}

	final String code;
	@Override
	public String getCode() {
		return code;
	}
	
	/**
	 * Lookup is an exact string match, so " 0" or "00" returns null.
	 */
	public static GoodsOrigin fromCode( final String code ) {
		return CodedEnum.findByCode(GoodsOrigin.class, code);
	}

}
