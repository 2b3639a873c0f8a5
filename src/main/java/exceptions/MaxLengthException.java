package exceptions;

/**
 * Lançada por cfe.util.SizeValidator: o valor excede o tamanho máximo.
 */
public class MaxLengthException extends Exception {
    public MaxLengthException(int max) {
        super(String.format("O tamanho máximo permitido é de %d caracteres.", max));
    }
}
