package nfe.codigos;

/**
 * Has no code and does not implement CodedEnum, so findByCode cannot be used with it.
 */
public enum ItemType {
	/** Item do tipo produto */
	PRODUTO,

	/** Item do tipo servico */
	SERVICO; 	
}
