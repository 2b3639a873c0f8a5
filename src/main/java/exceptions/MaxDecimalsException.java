package exceptions;

/**
 * Lançada por cfe.util.SizeValidator: o valor tem casas decimais demais.
 */
public class MaxDecimalsException extends Exception {
    public MaxDecimalsException(int max) {
        super(String.format("O número máximo de casas decimais é %d.", max));
    }
}
