package br.com.mibezo.core.commands;

/**
 * Commands for printers using double width characters.
 * Inherits from @{@link ControlCodeCommands} base.
 * Supports @{@link PrinterCommands} behaviour, inherited from @{@link ControlCodeCommands} base.
 */
public class DoubleWidthCommands extends ControlCodeCommands {

    /**
     * Sets the spaces between the lines; values above 40 are reduced by 10.
     *
     * @param spaceLine - Distance between lines
     * @return byte structure controlling line spacing
     */
    @Override
    public String lineSpacing(int spaceLine) {
        if (spaceLine > 40)
            spaceLine -= 10;

        return  "\u001B3" + (spaceLine >= 0 && spaceLine < 256 ? (char)spaceLine : "");
    }

    /**
     * Cuts the current document after a few lines.
     * @param model - Cut model
     * @return sequential byte command
     */
    @Override
    public String cut(int model) {
        return  lineSpacing(80) +
            newLine() + newLine() + newLine() +
            (model < 1 ? "\u001DV\u0001" : "\u001DV\u0000");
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


        if (font != 1) {
            if (size > 2) return 14;

            if (size > 0) return 21;

            return 42;
        }

        if (size > 2) return 18;

        if (size == 2) return 28;

        if (size == 1) return 28;

        return 56;
    }
}
