package app.sync;

import exceptions.ApiException;

/**
 * Falha da sincronização com a nuvem, com o status que a nuvem respondeu (409 quando não há um).
 */
public class SyncException extends ApiException {

    public SyncException(int code, String message) {
        super(code, message);
    }

    public SyncException(String message) {
        this(409, message);
    }
}
