package exceptions;

public class NotImplementedException extends ApiException {

    public NotImplementedException() {
        super(501, "Não implementado.");
    }
}
