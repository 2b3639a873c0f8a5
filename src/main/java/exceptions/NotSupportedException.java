package exceptions;

public class NotSupportedException extends ApiException {

    public NotSupportedException() {
        super(501, "Operação não suportada.");
    }
}
