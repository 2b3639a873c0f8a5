package exceptions;

/**
 * Lançada por cfe.util.SizeValidator: o valor tem casas decimais de menos.
 */
public class MinDecimalsException extends Exception {
    public MinDecimalsException(int min) {
        super(String.format("O número mínimo de casas decimais é %d.", min));
    }
}
