/*
 * Checked exception whose fixed message reports a failure to start communication with the printer.
 */
package br.com.mibezo.core.exceptions;

public class OpenPrinterException extends Exception {

    public OpenPrinterException() {
        super("Erro ao iniciar comunicação com a impressora.");
    }

}
