package exceptions;

public class AuthenticationException extends ApiException {

    public AuthenticationException(String message) {
        super(401, message);
    }
}
