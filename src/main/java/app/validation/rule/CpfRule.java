/*
 * Checks a CPF after stripping non-digits. It must be 11 digits and not one repeated digit, and
 * both check digits must match a modulo-11 sum.
 */
package app.validation.rule;

import java.util.InputMismatchException;

public class CpfRule implements Rule {

	private boolean isValidCpf(String inputCpf) {
		String cpf = inputCpf.trim().replaceAll("[^0-9]", "");
		if (cpf.length() != 11)
			return false;
		else if ((cpf.equals("00000000000")) || //
				(cpf.equals("11111111111")) || //
				(cpf.equals("22222222222")) || //
				(cpf.equals("33333333333")) || //
				(cpf.equals("44444444444")) || //
				(cpf.equals("55555555555")) || //
				(cpf.equals("66666666666")) || //
				(cpf.equals("77777777777")) || //
				(cpf.equals("88888888888")) || //
				(cpf.equals("99999999999")))
			return false;

		try {
			int sm;
			int i;
			int r;
			int num;
			int weight;

			// 1o. Digito verificador
			num = weight = 10;
			sm = 0;
			// The first nine digits get weights 10 down to 2. For example, a sum of 295 gives 295
			// % 11 = 9, and r = 11 - 9 = 2, so the tenth digit must be 2.
			for (i = 0; i < 9; i++) {
				num = cpf.charAt(i) - 48;
				sm += (num * weight);
				weight -= 1;
			}

			r = 11 - (sm % 11);
			// r of 10 or 11 means a remainder of 1 or 0, and both map to '0'.
			char dig10 = ((r == 10) || (r == 11)) ? '0' : (char) (r + 48);

			// 2o. Digito verificador
			num = sm = 0;
			weight = 11;
			// The second check digit uses the first ten digits, including the tenth, with weights
			// 11 down to 2.
			for (i = 0; i < 10; i++) {
				num = cpf.charAt(i) - 48;
				sm += (num * weight);
				weight -= 1;
			}

			r = 11 - (sm % 11);
			char dig11 = ((r == 10) || (r == 11)) ? '0' : (char) (r + 48);

			// Verifica igualdade
			return (dig10 == cpf.charAt(9)) && (dig11 == cpf.charAt(10));
		} catch (InputMismatchException e) {
			return false;
		}
	}

	public boolean isValidCpf(Object inputCpf) {
		return inputCpf == null ? true : isValidCpf(inputCpf.toString());
	}

	@Override
	public String validate(String fieldName, Object value) {
		// Calls the Object overload, which returns true for null, so a missing value passes.
		if (isValidCpf(value))
			return null;

		return String.format("O campo %s nao contem um CPF valido", fieldName);
	}
}
