package br.com.mibezo.core.commands;

/**
 * Empty Commands for a document.
 * Inherits from @{@link ControlCodeCommands} base.
 * Implements @{@link PrinterCommands} behaviour.
 */
public class EmptyCommands extends ControlCodeCommands implements PrinterCommands  {

    /**
     * This is not a printable document
     * @return false
     */
    @Override
    public boolean isPrintable() { return false; }

    /**
     * Defines the end of the document, closing the document command.
     * @return empty end command
     */
    @Override
    public String endCommand() {
        return "";
    }
}
