/*
 * Turns a PrintLayout into an ordered list of label-printer command strings. renderLabel emits the
 * setup commands first, then one command per text line, barcode line and image, and closes with a
 * print-count command. Each builder method formats a single command as a letter prefix followed by
 * comma-separated fields.
 */
package br.com.mibezo.core.commands;

import br.com.mibezo.core.label.BarcodeLine;
import br.com.mibezo.core.label.ImageElement;
import br.com.mibezo.core.label.PrintLayout;
import br.com.mibezo.core.label.TextLine;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds label printer commands from a print layout.
 */
public class BarcodeCommandBuilder implements LabelCommands {

    protected String getInitCommand() {
        return "N";
    }

    /**
     * Writes the first argument and then the second, so renderLabel gets Q followed by the layout
     * height and line spacing, such as Q100,24.
     */
    protected String buildPosition(int length, int width) {
        return String.format("%s%d,%d", "Q", length, width);
    }

    protected String buildSize(int length) {
        return String.format("%s%d", "q", length);
    }

    /**
     * Fields follow the argument order, with length written twice and fullParse rendered as R or
     * N; for example buildBarcode(10, 20, 1, "3", 2, false, "AB") yields A10,20,1,3,2,2,N,"AB".
     */
    protected String buildBarcode(int code, int type, int width, String transform, int length, boolean fullParse, String layout) {
        return String.format("%s%d,%d,%d,%s,%d,%d,%s,\"%s\"", "A", code, type, width, transform, length, length, fullParse ? "R" : "N", layout);
    }

    /**
     * The textArea flag becomes B or N before the quoted expansion text; renderLabel passes the
     * encoded barcode type in the height slot.
     */
    protected String buildBarcodeExt(int code, int type, int width, String height, int mul, int wideMul, int barHeight, boolean textArea, String expansion) {
        return String.format("%s%d,%d,%d,%s,%d,%d,%d,%s,\"%s\"", "B", code, type, width, height, mul, wideMul, barHeight, textArea ? "B" : "N", expansion);
    }

    protected String buildHeight(int heightHeader) {
        return String.format("%s%d", "D", heightHeader);
    }

    protected String buildFlag(boolean flag) {
        return String.format("%s%s", "J", flag ? "F" : "B");
    }

    protected String buildToggle(boolean toggle) {
        return String.format("%s%s", "Z", toggle ? "B" : "T");
    }

    protected String buildCount(int count) {
        return String.format("%s%d,%d", "P", count, 1);
    }

    protected String buildFooter() {
        return String.format("", "", "", "", "");
    }

    protected String buildImage(int type, int width, BufferedImage image) {
        try {
            int widthlg = bitsToBytesCeil(image.getWidth());
            int lineSpacing = image.getHeight();
            // ISO-8859-1 maps each raster byte to exactly one char, so the byte values pass into
            // the command string unchanged.
            String rasterData = new String(toRasterBytes(image, widthlg), StandardCharsets.ISO_8859_1);
            return String.format("%s%d,%d,%d,%d,%s", "GW", type, width, widthlg, lineSpacing, rasterData);
        } finally {
            image.flush();
        }
    }

    protected String getEndCommand() {
        return "";
    }

    /**
     * Unlisted types fall back to 1, the same code as C128.
     */
    protected String encodeType(String type) {
        switch (type) {
            case "C39":
                return "3";
            case "C128":
                return "1";
            case "EAN8":
                return "E80";
            case "EAN13":
                return "E30";
            default:
                return "1";
        }
    }

    /**
     * Returns the position of the angle in the list 0, 90, 180, 270, so 180 gives 2; null or any
     * other angle, such as 45, gives 0.
     */
    public Integer normalizeRotation(Integer rotation){
        if(rotation == null){
            rotation = 0;
        }
        List<Integer> rotations = Arrays.asList(0, 90, 180, 270);
        if(!rotations.contains(rotation)){
            rotation = 0;
        }
        return rotations.indexOf(rotation);
    }

    @Override
    public List<String> renderLabel(PrintLayout dto) {
        List<String> commands = new ArrayList<>();
        commands.add(getInitCommand());
        // A missing density defaults to 9, giving D9.
        commands.add(buildHeight(dto.getDensity()==null?9:dto.getDensity()));
        commands.add(buildFlag(dto.isBackFeed()));
        commands.add(buildToggle(dto.isDirection()));
        commands.add(buildPosition(bytesToBits(dto.getHeight()), bytesToBits(dto.getLineSpacing())));
        commands.add(buildSize(bytesToBits(dto.getWidth())));

        // Each TextLine's font goes into the transform slot and its reverse flag selects R or N.
        for (TextLine barcode : dto.getTextLines()) {
            commands.add(buildBarcode(bytesToBits(barcode.getPosX()), bytesToBits(barcode.getPosY()), normalizeRotation(barcode.getRotation()), barcode.getFont(), barcode.getSize(), barcode.getReverse(), barcode.getText()));
        }
        // Barcode lines follow all text lines, and images follow all barcodes, so command order is
        // fixed by element kind rather than by position.
        for (BarcodeLine text : dto.getBarcodeLines()) {
            commands.add(buildBarcodeExt(bytesToBits(text.getPosX()), bytesToBits(text.getPosY()), normalizeRotation(text.getRotation()), encodeType(text.getCode()), text.getFineBarWidth(), text.getWideBarWidth(),
                    bytesToBits(text.getHeight()), text.getShowText(), text.getText()));
        }
        for (ImageElement image : dto.getImageLines()) {
            commands.add(buildImage(bytesToBits(image.getPosX()), bytesToBits(image.getPosY()), image.getImage()));
        }
        // The list always ends with P1,1.
        commands.add(buildCount(1));
        return commands;
    }
}
