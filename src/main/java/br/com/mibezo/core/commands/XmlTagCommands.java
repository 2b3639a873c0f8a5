package br.com.mibezo.core.commands;

/**
 * Commands to document in XML format.
 * Default support for every @{@link PrinterCommands} missing behavior.
 */
public class XmlTagCommands implements PrinterCommands  {

    /**
     * Start document initialization.
     * @return byte structure controlling the beginning of the document
     */
    @Override
    public String initCommand() {
        return "<iniciar>";
    }

    /**
     * Right-hand alignment.
     * @param hasSet - if the alignment is on or out of the line.
     * @return byte structures controlling the text alignment
     */
    @Override
    public String alignRight(boolean hasSet) {
        return hasSet ? "<alinhamento-direita>" : "</alinhamento-direita>";
    }

    /**
     * Left side alignment.
     * @param hasSet - if the alignment is on or out of the line.
     * @return byte structures controlling the text alignment
     */
    @Override
    public String alignLeft(boolean hasSet) {
        return hasSet ? "<alinhamento-esquerda>" : "</alinhamento-esquerda>";
    }

    /**
     * Centralized alignment.
     * @param hasSet - if the alignment is on or out of the line.
     * @return byte structures controlling the text alignment
     */
    @Override
    public String alignCenter(boolean hasSet) {
        return hasSet ? "<alinhamento-centralizado>" : "</alinhamento-centralizado>";
    }

    /**
     * Generic bold align.
     * @param hasSet - if the font should be in bold.
     * @return byte structure controlling the font style.
     */
    @Override
    public String bold(boolean hasSet) {
        return hasSet ? "<negrito>" : "</negrito>";
    }

    /**
     * Generic underline align.
     * @param hasSet - if the font should be underlined.
     * @return byte structure controlling the font style.
     */
    @Override
    public String underline(boolean hasSet) {
        return hasSet ? "<sublinhado>" : "</sublinhado>";
    }

    /**
     * Font type.
     * @param font - The font type that should be used.
     * @return byte structures controlling font type
     */
    @Override
    public String fontStart(int font) {
        return "<fonte-" + font + ">";
    }

    /**
     * Turn font type back to normal
     * @param font - The font type that should be used.
     * @return byte structures controlling font type
     */
    @Override
    public String fontEnd(int font) {
        return "</fonte>";
    }

    /**
     * Defines the font size.
     * @param size - The font size that should be used.
     * @return byte structures controlling font size
     */
    @Override
    public String sizeStart(int size) {
        return "<tamanho-" + size + ">";
    }

    /**
     * Back to default font size.
     * @param size - The font size that should be used.
     * @return byte structures controlling font size
     */
    @Override
    public String sizeEnd(int size) {
        return "</tamanho>";
    }

    /**
     * Sets the line spacing between the text.
     * @param spaceLine - Number of spaces between lines
     * @return byte structure controlling line spacing
     */
    @Override
    public String lineSpacing(int spaceLine) {
        return "<espacamento-entre-linhas-" + spaceLine + ">";
    }

    /**
     * Restores the line spacing to default.
     * @return byte structure controlling line spacing
     */
    @Override
    public String lineSpacingEnd() {
        return "</espacamento-entre-linhas>";
    }

    /**
     * Cuts the current document.
     * @param model - Cut model
     * @return byte structure controlling the document shearing.
     */
    @Override
    public String cut(int model) {
        return "<corte-" + model + ">";
    }

    /**
     * Command for a multiple line break
     * @param number of line breaks. Relative to the previous command.
     * @return multiple repeated code to be added at the end of the document lines
     */
    @Override
    public String newLines(int number) {
        return "<pula-linha" + number + ">";
    }

    /**
     * Command for a single line break
     * @return code to jump to a line break.
     */
    @Override
    public String newLine() {
        return "<pula-linha>";
    }

    /**
     * Open available drawer.
     * @return byte command for drawer.
     */
    @Override
    public String openDrawer() {
        return "<gaveta>";
    }

    /**
     * Define the data for a default barcode command.
     * @param type is the type of barcode code.
     * @param data is the data numbers. Optional.
     * @return multiple repeated code to be added at the end of the document lines
     */
    @Override
    public String barcode(String type, String data) {
        return "<codigo-de-barras-" + type + "-" + data + ">";
    }

    /**
     * QR Code command with data numbers
     * @param data are the QR Code numbers, optional.
     * @return multiple repeated code to be added at the end of the document lines
     */
    @Override
    public String qrCode(String data) {
        return "<qrCode-" + data + ">";
    }

    @Override
    public String tab() {
        return "<tab>";
    }

    /**
     * Defines the end of the document, closing the document command.
     * @return empty end command
     */
    @Override
    public String endCommand() {
        return "";
    }

    @Override
    public String boldLarge(boolean isBig) { return isBig ? "<negrito-maior>" : "</negrito-maior>"; }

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

            return 48;
        }

        if (size > 2) return 21;

        if (size == 2) return 32;

        if (size == 1) return 24;

        return 64;
    }
}
