package br.com.mibezo.core.commands;

/**
 * Commands for printers using a wider character font.
 * Inherits from @{@link ControlCodeCommands} base.
 * Implements @{@link PrinterCommands} behaviour.
 */
public class WideFontCommands extends ControlCodeCommands implements PrinterCommands  {

    /**
     * This is not a printable document
     * @return false;
     */
    @Override
    public boolean isPrintable() { return false; }

    /**
     * Sets the spaces between the lines.
     * @param value - Distance between lines
     * @return byte structure controlling line spacing
     */
    @Override
    public String lineSpacing(int value) {
        return "\u001B3" + (value >= 0 && value < 256 ? (char) value : "");
    }

    /**
     * Resets the line spacing to 30.
     * @return byte structure controlling line spacing
     */
    @Override
    public String lineSpacingEnd() {
        return lineSpacing(30);
    }

    /**
     * No support for cut document
     * @param model - Ignored cut model
     * @return empty command
     */
    @Override
    public String cut(int model) {
        return "";
    }

    /**
     * Defines the end of the document, closing the document command.
     * @return empty end command
     */
    @Override
    public String endCommand() {
        return "";
    }

    /**
     * Specifies the number of characters per line
     * @param font - Font used
     * @param size - Font size
     * @param isWideContext - considers a double width context
     * @return The number of characters per line
     */
    @Override
    public int charsPerLine(Integer font, Integer size, boolean isWideContext) {

        if (isWideContext) {
            return 21;
        }

        if (font == null)
            font = 0;

        if (size == null)
            size = 0;


        if (size > 2) return 14;

        if (size > 0) return 21;

        else if (font == 1) return 56;

        return 42;
    }
}
