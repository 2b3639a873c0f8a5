package exceptions;

import org.json.JSONObject;

public class FiscalValidationException extends ApiException {

    public FiscalValidationException(String message, JSONObject data) {
        super(422, message, data);
    }
}
