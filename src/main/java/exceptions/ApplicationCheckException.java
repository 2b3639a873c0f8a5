package exceptions;

public class ApplicationCheckException extends ApiException {

    public ApplicationCheckException(String message) {
        super(400, message);
    }
}
