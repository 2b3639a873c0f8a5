package exceptions;

public class InvalidContentException extends ApiException {

    public InvalidContentException() {
        super(400, "Conteúdo inválido.");
    }
}
