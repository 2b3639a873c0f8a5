package exceptions;

public class TableNotFoundException extends ApiException {

    public TableNotFoundException() {
        super(404, "Recurso não encontrado.");
    }

    public TableNotFoundException(String message) {
        super(404, message);
    }
}
