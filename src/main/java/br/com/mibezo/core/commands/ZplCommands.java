/*
 * Turns a PrintLayout into a list of ZPL command strings, one command per entry. renderLabel opens
 * the label with start and labelLength, then emits text lines, barcode lines and images, in that
 * order. Each becomes a field that begins with fieldOrigin and is closed by fieldEnd. The label
 * finishes with printQuantity and end. The other methods are small formatters that each return one
 * command string, and layout positions and sizes pass through bytesToBits before they are
 * formatted.
 */
package br.com.mibezo.core.commands;

import br.com.mibezo.core.label.BarcodeLine;
import br.com.mibezo.core.label.ImageElement;
import br.com.mibezo.core.label.PrintLayout;
import br.com.mibezo.core.label.TextLine;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class ZplCommands implements LabelCommands {

    protected String start() {
        return "^XA";
    }

    protected String end() {
        return "^XZ";
    }

    protected String labelLength(int length) {
        return String.format("%s%d", "^LL", length);
    }

    protected String fieldOrigin(int posX, int posY) {
        return String.format("%s%d,%d", "^FO", posX, posY);
    }

    protected String fontCommand(String font, String rotation, int size) {
        return String.format("%s%s%s,%d,%d", "^A", font, rotation, size, size);
    }

    protected String barcodeCommand(String code, String orientation, int height, boolean showText,
                                    boolean showTextUp) {
        // Code 39 (type "3") takes an extra "N," before the height. So "C","N",50,true,false gives
        // "^BCN,50,Y,N", while "3","N",50,true,false gives "^B3N,N,50,Y,N".
        return String.format("%s%s%s,%s%d,%s,%s", "^B", code, orientation, "3".equals(code) ? "N," : "", height,
                showText ? "Y" : "N",
                showTextUp ? "Y" : "N");
    }

    protected String barcodeWidth(int wideBar, int reason, int height) {
        return String.format("%s%d,%d,%d", "^BY", wideBar, reason, height);
    }

    protected String reverseField(boolean reverse) {
        return reverse ? "^FR" : "";
    }

    protected String fieldBlock(int width, int lines, int increment, String align, int indent) {
        return String.format("%s%d,%d,%d,%s,%d", "^FB", width, lines, increment, align, indent);
    }

    protected String printQuantity(int quantity, int pause, boolean cutQuantity) {
        // The third ^PQ parameter is fixed at 1, so renderLabel's call (1,1,false) yields
        // "^PQ1,1,1,N".
        return String.format("%s%d,%d,%d,%s", "^PQ", quantity, pause, 1, cutQuantity ? "Y" : "N");
    }

    protected String fieldData(String text) {
        return String.format("%s%s", "^FD", text);
    }

    protected String fieldEnd() {
        return "^FS";
    }

    // ^GFA: the image as hex rows; ZPL prints the set bits, the raster sets the light ones
    protected String graphicField(BufferedImage image) {
        int bytesPerRow = bitsToBytesCeil(image.getWidth());
        StringBuilder data = new StringBuilder();
        for (byte b : toRasterBytes(image, bytesPerRow)) {
            // The 0xFF mask keeps the inverted byte to two hex digits: raster byte 0x0F becomes
            // ~0x0F & 0xFF = 0xF0, written "F0".
            data.append(String.format("%02X", ~b & 0xFF));
        }
        int total = bytesPerRow * image.getHeight();
        // The same total fills both the binary and the graphic byte counts; with 3 bytes per row
        // and 4 rows the header is "^GFA,12,12,3," followed by the hex data.
        return String.format("%s%d,%d,%d,%s", "^GFA,", total, total, bytesPerRow, data);
    }

    @Override
    public int charsPerLine(Integer zebra, Integer characterWidth, boolean condensed) {
        return 0;
    }

    protected String barcodeType(String code) {
        switch (code) {
            case "EAN13":
                return "E";
            case "EAN8":
                return "8";
            case "C39":
                return "3";
            case "C128":
                return "C";
            default:
                // Unknown codes map to "", so barcodeCommand then emits "^B" followed directly by
                // the orientation letter.
                return "";
        }
    }

    public String rotation(Integer rotation) {
        // Null counts as 0; it and every angle other than 90, 180 or 270 (such as 45) fall through
        // to "N".
        if (rotation == null) {
            rotation = 0;
        }

        switch (rotation) {
            case 90:
                return "R";
            case 180:
                return "I";
            case 270:
                return "B";
            default:
                return "N";
        }
    }

    @Override
    public List<String> renderLabel(PrintLayout printLayout) {
        List<String> cmds = new ArrayList<>();

        cmds.add(start());
        cmds.add(labelLength(bytesToBits(printLayout.getHeight())));

        for (TextLine l : printLayout.getTextLines()) {
            cmds.add(fieldOrigin(bytesToBits(l.getPosX()), bytesToBits(l.getPosY())));
            cmds.add(fontCommand(l.getFont(), rotation(l.getRotation()), bytesToBits(l.getSize())));
            // When the line is not reversed this adds an empty string, so the list can hold empty
            // entries.
            cmds.add(reverseField(l.getReverse()));
            cmds.add(fieldData(l.getText()));
            cmds.add(fieldEnd());
        }

        for (BarcodeLine l : printLayout.getBarcodeLines()) {
            cmds.add(fieldOrigin(bytesToBits(l.getPosX()), bytesToBits(l.getPosY())));
            cmds.add(barcodeCommand(barcodeType(l.getCode()), rotation(l.getRotation()), bytesToBits(l.getHeight()),
                    l.getShowText(), l.getShowTextUp()));
            cmds.add(fieldData(l.getText()));
            cmds.add(fieldEnd());
        }

        for (ImageElement l : printLayout.getImageLines()) {
            cmds.add(fieldOrigin(bytesToBits(l.getPosX()), bytesToBits(l.getPosY())));
            cmds.add(graphicField(l.getImage()));
            cmds.add(fieldEnd());
        }

        // Always one copy, with the fixed pause and cut flags.
        cmds.add(printQuantity(1,1,false));

        cmds.add(end());

        return cmds;
    }
}
