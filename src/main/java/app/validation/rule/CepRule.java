/*
 * Accepts a CEP when it has exactly 8 digits once every non-digit is removed; "01310-100" becomes
 * "01310100" and passes.
 */
package app.validation.rule;

import app.system.FormatUtils;

public class CepRule implements Rule {

	boolean isValidCep(String inputCep) {
		// Text that FormatUtils.isEmptyText reports as empty is treated as valid.
		if (FormatUtils.isEmptyText(inputCep))
			return true;
		String cepWithoutMask = inputCep.trim().replaceAll("[^0-9]", "");
		return cepWithoutMask.length() == 8;
	}

	@Override
	public String validate(String fieldName, Object value) {

		if (value == null)
			return null;

		return isValidCep(value.toString()) ? null : String.format("O campo %s não contem um CEP válido", fieldName);
	}

	public boolean isValidCep(Object inputCep) {
		return inputCep == null ? true : isValidCep(inputCep.toString());
	}
}
