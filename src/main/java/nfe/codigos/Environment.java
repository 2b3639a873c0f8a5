/*
 * Maps production and homologation environments to codes "1" and "2"; fromCode returns null for
 * anything else.
 */
package nfe.codigos;

/**
 * Tipo de ambiente - prod ou homolog
 */
public enum Environment implements CodedEnum {
	PRODUCAO("1"),
	HOMOLOGACAO("2");

	private Environment(final String code) {
		this.code = code;
	}

	final String code;
	@Override
	public String getCode() {
		return code;
	}
	
	public static Environment fromCode( final String code ) {
		return CodedEnum.findByCode(Environment.class, code);
	}
}
