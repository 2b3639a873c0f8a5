/*
 * Signals integration failures as an ApiException carrying status 409.
 */
package core.integration3;

import exceptions.ApiException;

public class IntegrationException extends ApiException {
    public IntegrationException(String errorMessage){
        super(409, errorMessage);
    }
}
