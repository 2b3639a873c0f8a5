package exceptions;

import org.json.JSONObject;

public class ValidationException extends ApiException {

    public ValidationException(String message) {
        super(422, message);
    }

    public ValidationException(JSONObject errors) {
        super(422, "Dados inválidos.", errors);
    }
}
