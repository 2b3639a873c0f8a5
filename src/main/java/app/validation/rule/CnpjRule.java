/*
 * Checks a CNPJ after stripping non-digits. It must be 14 digits and not one repeated digit, and
 * both check digits must match the modulo-11 calculation.
 */
package app.validation.rule;

import java.util.InputMismatchException;
import java.util.regex.Pattern;

public class CnpjRule implements Rule {

	private boolean isValidCnpj(String inputCnpj) {
		String cnpj = inputCnpj.trim().replaceAll("[^0-9]", "");

		if (cnpj.length() != 14)
			return false;

		// 11111111111111
		Pattern pattern = Pattern.compile("^(.)\\1+$");
		// The backreference matches a string made of one repeated character; such strings are
		// rejected before the checksum.
		if (pattern.matcher(cnpj).find())
			return false;

		try {
			int sm;
			int i;
			int r;
			int num;
			int weight;

			// 1o. Digito verificador
			num = 0;
			weight = 2;
			sm = 0;
			// Weights run from 2 over the twelfth digit up to 9, then wrap back to 2. Subtracting
			// 48 turns a digit char into its value.
			for (i = 11; i >= 0; i--) {
				num = cnpj.charAt(i) - 48;
				sm += (num * weight);
				weight++;
				if (weight == 10)
					weight = 2;
			}

			r = sm % 11;
			// Remainders 0 and 1 give '0'. Otherwise the digit is 11 minus the remainder, so a sum
			// of 102 leaves 3 and gives '8'.
			char dig13 = ((r == 0) || (r == 1)) ? '0' : (char) ((11 - r) + 48);

			// 2o. Digito verificador
			num = sm = 0;
			weight = 2;
			// The second digit repeats the sum over the first thirteen digits, so the first check
			// digit now takes weight 2.
			for (i = 12; i >= 0; i--) {
				num = cnpj.charAt(i) - 48;
				sm += (num * weight);
				weight += 1;
				if (weight == 10)
					weight = 2;
			}

			r = sm % 11;
			char dig14 = ((r == 0) || (r == 1)) ? '0' : (char) (11 - r + 48);

			// Verifica igualdade
			return (dig13 == cnpj.charAt(12)) && (dig14 == cnpj.charAt(13));
		} catch (InputMismatchException e) {
			return false;
		}
	}

	public boolean isValidCnpj(Object inputCnpj) {
		return inputCnpj == null ? true : isValidCnpj(inputCnpj.toString());
	}

	@Override
	public String validate(String fieldName, Object value) {
		// Null values pass; ModelValidator only reaches this through TypeRule, which already skips
		// null.
		if (value == null)
			return null;

		return isValidCnpj(value.toString()) ? null : String.format("O campo %s nao contem um CNPJ valido", fieldName);
	}
}
