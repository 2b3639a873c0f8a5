package br.com.mibezo.core.commands;

/**
 * Commands for printers using smaller font characters.
 * Inherits from @{@link ControlCodeCommands} base.
 */
public class NarrowFontCommands extends ControlCodeCommands {

    /**
     * This is not a printable document
     * @return false;
     */
    @Override
    public boolean isPrintable() { return false; }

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
            return 24;
        }

        if (font == null)
            font = 0;

        if (size == null)
            size = 0;


        if (font != 1) {
            if (size > 2) return 16;

            if (size > 0) return 24;

            return 47;
        }

        if (size > 2) return 21;

        if (size == 2) return 32;

        if (size == 1) return 32;

        return 63;
    }

    /**
     * Perform a cut of the current layout after a few line breaks.
     * @param model - Cut model
     * @return sequential byte command
     */
    @Override
    public String cut(int model) {
        return lineSpacing(90) +
            newLines(4) +
            "\u001DV" +
            "\u0001";
    }
}
