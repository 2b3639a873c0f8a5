package nfe.codigos;

/**
 * Todos os enums que possuem codigos, sao derivados dessa classe.
 */
public interface CodedEnum {
	/**
	 * Retorna o código que é o usual de ser enviado na nota
	 * @return o código que é o usual de ser enviado na nota
	 */
	String getCode();

	/**
	 * Procura <code>enumClass</code> enum pelo seu código e retorna seu valor. Se não encontrar retorna null.
	 * Costuma ser usado pelo método fromCode de cada implementação desta interface.
	 * @param <T> subtipo de CodedEnum
	 * @param enumClass classe de enum que deseja procurar
	 * @param code código que deve ser procurado
	 * @return enum que possui o código; ou null se não encontrou
	 */
	public static <T extends CodedEnum> T findByCode(final Class<T> enumClass, final String code) {
		// enumClass must be an enum class, since getEnumConstants gives constants only for enums.
		// The scan is linear and the first constant with a matching code wins.
		for (final CodedEnum value : enumClass.getEnumConstants()) {
			// The comparison is an exact, case-sensitive string match, and a null code matches
			// nothing.
			if ( value.getCode().equals(code) ) {
				// The cast holds because every constant of enumClass is a T.
				return (T) value;
			}
		}
		return null;
	}
}
