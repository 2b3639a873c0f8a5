/*
 * Checked exception whose fixed message reports a failure to end communication with the printer.
 */
package br.com.mibezo.core.exceptions;

public class ClosePrinterException extends Exception {

    public ClosePrinterException() {
        super("Erro ao finalizar a comunicação com a impressora.");
    }

}
