/*
 * Checked exception whose fixed message reports that printing failed.
 */
package br.com.mibezo.core.exceptions;

public class PrintException extends Exception {

    public PrintException() {
        super("Erro ao realizar impressão.");
    }

}
