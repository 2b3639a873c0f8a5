package exceptions;

/**
 * Lançada por cfe.util.SizeValidator: o valor não atinge o tamanho mínimo.
 */
public class MinLengthException extends Exception {
    public MinLengthException(int min) {
        super(String.format("O tamanho mínimo permitido é de %d caracteres.", min));
    }
}
