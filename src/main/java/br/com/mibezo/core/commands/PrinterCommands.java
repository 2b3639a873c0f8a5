package br.com.mibezo.core.commands;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Contract to deal with any printer commands.
 *
 * Printing drivers implement the contract for specific implementations.
 */
public interface PrinterCommands {

    /**
     * Know if a document can have binary data sent directly to the printer.
     *
     * @return if this format should wrap the content before printing
     */
    public default boolean isRaw() {
        return false;
    }

    /**
     * Determines if a default supported document can be printed.
     *
     * @return if this format supports document printing
     */
    public default boolean isPrintable() {
        return true;
    }

    /**
     * Check if the document' format is already structured to use specific instructions
     *
     * @return if this format is structured to be sent.
     */
    public default boolean isStructured() {
        return false;
    }

    /**
     * Received a document in some proprietary or special format and transforms into a line by line.
     *
     * @param document - String document that must be printed
     * @return A list of lines that must be printed
     */
    public default String[] parseLabels(String document) {
        return null;
    }

    // Generics

    /**
     * Start document initialization.
     * @return byte structure controlling the beginning of the document
     */
    public default String initCommand() {
        return "";
    }

    /**
     * Defines the end of the document, closing the document command.
     * @return end command
     */
    public default String endCommand() {
        return "";
    }

    /**
     * Left side alignment.
     * @param on - if the alignment is on or out of the line.
     * @return byte structures controlling the text alignment
     */
    public default String alignLeft(boolean on) {
        return "";
    }

    /**
     * Centralized alignment.
     * @param on - if the alignment is on or out of the line.
     * @return byte structures controlling the text alignment
     */
    public default String alignCenter(boolean on) {
        return   "\u001Ba" + (on ? "\u0001" : "\u0000");
    }

    /**
     * Right-hand alignment.
     * @param on - if the alignment is on or out of the line.
     * @return byte structures controlling the text alignment
     */
    public default String alignRight(boolean on) {
        return  "\u001Ba" + (on ? "\u0002" : "\u0000");
    }

    /**
     * Generic bold align.
     * @param on - if the font should be in bold.
     * @return byte structure controlling the font style.
     */
    public default String bold(boolean on) {
        return "";
    }

    /**
     * If text must be bigger.
     * @param on - if the font should be in medium size.
     * @return byte structure controlling the font style.
     */
    public default String boldLarge(boolean on) {
        return "\u001B!" + (on ? " " : "\u0000");
    }

    /**
     * Generic underline align.
     * @param on - if the font should be underlined.
     * @return byte structure controlling the font style.
     */
    public default String underline(boolean on) {
        return   "\u001B-" + (on ? "\u0001" : "\u0000");
    }

    /**
     * Font type.
     * @param font - The font type that should be used.
     * @return byte structures controlling font type
     */
    public default String fontStart(int font) {
        return "";
    }

    /**
     * Turn font type back to normal
     * @param font - The font type that should be used.
     * @return byte structures controlling font type
     */
    public default String fontEnd(int font) {
        return "";
    }

    /**
     * Defines the font size.
     * @param size - The font size that should be used.
     * @return byte structures controlling font size
     */
    public default String sizeStart(int size) {
        return "";
    }

    /**
     * Back to default font size.
     * @param size - The font size that should be used.
     * @return byte structures controlling font size
     */
    public default String sizeEnd(int size) {
        return "";
    }

    /**
     * Sets the line spacing between the text.
     * @param spaceLine - Number of spaces between lines
     * @return byte structure controlling line spacing
     */
    public default String lineSpacing(int spaceLine) {
        return "";
    }

    /**
     * Restores the line spacing to default.
     * @return byte structure controlling line spacing
     */
    public default String lineSpacingEnd() {
        return "\u001B2";
    }

    /**
     * Command for a single line break
     * @return code to jump to a line break.
     */
    public default String newLine() {
        return "\n";
    }

    /**
     * Command for a multiple line break
     * @param line - number of line breaks. Relative to the previous command.
     * @return multiple repeated code to be added at the end of the document lines
     */
    public default String newLines(int line) {
        StringBuilder sb = new StringBuilder();

        while(sb.length() < line)
            sb.append(newLine());

        return sb.toString();
    }

    /**
     * Computes a line tab
     * @return Tab addition character or byte
     */
    public default String tab() {
        return "\t";
    }

    /**
     * Cuts the current document after a few lines.
     * @param model - Cut model
     * @return byte structure controlling the document shearing.
     */
    public default String cut(int model) {
        return "";
    }

    /**
     * Open available drawer.
     * @return byte command for drawer.
     */
    public default String openDrawer() {
        return "";
    }

    /**
     * Define the data for a default barcode command.
     * @param type is the type of barcode code.
     * @param code is the data numbers. Optional.
     * @return multiple repeated code to be added at the end of the document lines
     */
    public default String barcode(String type, String code) {
        return "";
    }

    /**
     * QR Code command with data numbers
     * @param data are the QR Code numbers, optional.
     * @return multiple repeated code to be added at the end of the document lines
     */
    public default String qrCode(String data) { return "";  }

    /**
     * Help document method to wrap with left tag.
     * @param data is the text to be aligned to the left
     * @return dismembered data with tag.
     */
    public default String wrapLeft(String data) {
        return alignLeft(true) + data + alignLeft(false);
    }

    /**
     * Help document method to wrap with right tag.
     * @param data is the text to be aligned to the right
     * @return dismembered data with tag.
     */
    public default String wrapRight(String data) {
        return alignRight(true) + data + alignRight(false);
    }

    /**
     * Help document method to wrap with center tag.
     * @param data is the text to be centralized
     * @return dismembered data with tag.
     */
    public default String wrapCenter(String data) {
        return alignCenter(true) + data + alignCenter(false);
    }

    /**
     * Help document method to bold some text.
     * @param data is the text to be in bold.
     * @return dismembered data with tag.
     */
    public default String wrapBold(String data) {
        return bold(true) + data + bold(false);
    }

    /**
     * Help document method to get some text in more big.
     * @param data is the text to be bigger.
     * @return dismembered data with tag.
     */
    public default String wrapBoldLarge(String data) {
        return boldLarge(true) + data + boldLarge(false);
    }

    /**
     * Help document method to wrap with underline tag.
     * @param data is the text to be underlined.
     * @return dismembered data with tag.
     */
    public default String wrapUnderline(String data) { return underline(true) + data + underline(false); }

    /**
     * Help document method to wrap with font tag.
     * @param data is the text to be with diferente font.
     * @param font is the font to be used.
     * @return dismembered data with tag.
     */
    public default String wrapFont(String data, int font) {
        return fontStart(font) + data + fontEnd(font);
    }

    /**
     * Help document method to wrap with font-size tag.
     * @param data is the text to be with diferente font-size.
     * @param size is the size to be used.
     * @return dismembered data with tag.
     */
    public default String wrapSize(String data, int size) {
        return sizeStart(size) + data + sizeEnd(size);
    }

    /**
     * Apply dithering to an image, converting grayscale values to binary.
     * The result starts with the bytes per line and the height (low byte first),
     * followed by the packed bits of each row.
     * @param image to be Dithered
     * @return dithered (black:1 e clean:0) image as an ISO-8859-1 string
     */
    default String encodeImage(BufferedImage image) {
        ByteArrayOutputStream img = new ByteArrayOutputStream();

        int blockSize = 8;
        int matrixSizeX = 2, matrixSizeY = 2;
        int lower = 64, upper = 127;

        int w = image.getWidth(), h = image.getHeight();
        int bytesPerLine = (w % blockSize == 0) ? w / blockSize : w / blockSize + 1;

        img.write(bytesPerLine & 0xFF);
        img.write((bytesPerLine & 0xFF00) >> 8);

        img.write(h & 0xFF);
        img.write((h & 0xFF00) >> 8);


        for (int y = 0; y < image.getHeight(); y++) {
            int buf = 0b00000000;
            int cnt = 0;
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int alpha = (rgb >> 24) & 0xFF;

                int red = (rgb >> 16) & 0xFF;
                int green = (rgb >> 8) & 0xFF;
                int blue = rgb & 0xFF;

                int grey = 0xFF;
                if (alpha > 127)
                    grey = (red + green + blue) / 3;

                int[][] M = new int[matrixSizeX][matrixSizeY];

                // Ordered Dithering

                float mtr = lower;
                float step = (upper - lower) / ((matrixSizeX * matrixSizeY) - 1F);

                Random r = new Random(1);
                int[] t = r.ints(0, matrixSizeX).distinct().limit(matrixSizeX).toArray();
                int[] q = r.ints(0, matrixSizeY).distinct().limit(matrixSizeY).toArray();

                for (int i = 0; i < matrixSizeX; i++) {
                    for (int j = 0; j < matrixSizeY; j++) {
                        M[t[i]][q[j]] = Math.round(mtr);
                        mtr += step;
                    }
                }

                int px = (grey < M[x % matrixSizeX][y % matrixSizeY]) ? 1 : 0;

                buf |= px << (7 - cnt);
                if (++cnt == blockSize) {
                    img.write(buf);
                    buf = 0b00000000;
                    cnt = 0;
                }
            }

            if(cnt > 0) img.write(buf);
        }

        image.flush();

        return "\u001Dv0\u0000" + new String(img.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Knowing an image encoded in base64 the method proceeds with the decoding and returns the
     * image already encoded in Ascii.
     * @param base64 is the image already encoded to be decoded.
     * @return the image data encoded in ASCII
     */
    public default String base64Image(String base64) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));

            return encodeImage(image);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    public default String lengthPrefixed(String text) {
        // sends the text prefixed with its length as a single character

        text = "{B" + text;
        return "\u001DkI" + (char)((text).length()) + text + '\n';
    }

    /**
     * Command to emit a BEEP signal.
     *
     * @return beep command
     */
    public default String beep() {
        return "";
    }

    /**
     * Specifies the number of Characters available for writing.
     *
     * @param font - selected printer font
     * @param size - font character size
     * @param isWidth - is directional context
     * @return number of Characters that can be defined by printer available
     */

    public int charsPerLine(Integer font, Integer size, boolean isWidth);
}
