/*
 * Checked exception whose message names the rejected parameter and quotes the value received, as
 * thrown by the enum parse methods.
 */
package br.com.mibezo.core.exceptions;

public class InvalidParameterException extends Exception {

    public InvalidParameterException(final String parameter, final String value) {
        super(String.format("Parâmetro [%s] inválido valor enviado \"%s\".", parameter, value));
    }

}
