/*
 * Lists receipt fields, pairs each with a Portuguese label, and looks a constant up by its exact
 * identifier.
 */
package core.enums;

public enum ReceiptField {
	COMPANY_NAME("Nome da empresa"), PRODUCT_CODE("C\u00f3digo do produto"), PRODUCT_NAME(
			"Nome do produto"), PRODUCT_CODE_NAME(
					"Codigo + nome do produto"), PRODUCT_CATEGORY("Categoria do produto"), PRODUCT_VALUE(
							"Valor do produto"), BARCODE("Codigo de barras"), TEXT("Texto personalizado");

	private final String label;

	private ReceiptField(String label) {
		this.label = label;
	}

	/**
	 * The comparison is against name() and is case-sensitive. "BARCODE" gives BARCODE, while
	 * "barcode" or a label text gives null. Null input also yields null, because equals(null) is
	 * false for every constant.
	 */
	public static ReceiptField findByName(String name) {
		for (ReceiptField value : ReceiptField.values()) {
			if (value.name().equals(name)) {
				return value;
			}
		}
		return null;
	}

	public String getLabel() {
		return this.label;
	}
}
