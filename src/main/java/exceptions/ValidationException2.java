package exceptions;

import org.json.JSONObject;

public class ValidationException2 extends ApiException {

    public ValidationException2() {
        super(422, "Dados inválidos.");
    }

    public ValidationException2(int code) {
        super(code, "Dados inválidos.");
    }

    public ValidationException2(String message) {
        super(422, message);
    }

    public ValidationException2(JSONObject errors) {
        super(422, "Dados inválidos.", errors);
    }
}
