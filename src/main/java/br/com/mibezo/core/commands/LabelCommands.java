package br.com.mibezo.core.commands;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import br.com.mibezo.core.label.PrintLayout;

/**
 * Generic commands for label printers working on structured data.
 */
public interface LabelCommands extends PrinterCommands {

    /**
     * This document is defined for printing from structured data.
     * @return true
     */
    public default boolean isStructured() { return true; }

    public default String[] parseLabels(String document) {

        //convert String into JsonObject
        JsonObject data = JsonParser.parseString(document).getAsJsonObject();
        List<PrintLayout> labels = new ArrayList<>();

        data.getAsJsonArray("labels").forEach(
            element -> labels.add(new Gson().fromJson(element.toString(), PrintLayout.class))
        );

        List<String> allCommands = new ArrayList<>();
        labels.forEach(label -> allCommands.addAll(renderLabel(label)));

        // Parse array to Array of Strings
        String[] commands = new String[allCommands.size()];
        for (int i = 0; i < allCommands.size(); i++)
            commands[i] = allCommands.get(i) + "\n";

        return commands;
    }

    public default List<String> renderLabel(PrintLayout layout) {
        throw new RuntimeException("command not implemented");
    }

    public default int bytesToBits(Integer v) {
        if (v == null)
            return 0;

        return BigDecimal.valueOf(v).multiply(BigDecimal.valueOf(8)).intValue();
    }

    public default int bitsToBytesCeil(Integer v) {
        if (v == null)
            return 0;

        return BigDecimal.valueOf(v)
            .add(BigDecimal.valueOf(7))
            .divide(BigDecimal.valueOf(8), RoundingMode.DOWN)
            .intValue();
    }

    public default int bitsToBytesRound(Integer v) {
        if (v == null)
            return 0;

        return BigDecimal.valueOf(v)
            .divide(BigDecimal.valueOf(8), 0, RoundingMode.HALF_UP)
            .intValue();
    }

    /**
     * Converts a BufferedImage into bitmap data bytes, MSB first.
     * A bit is set for light pixels (luminance of at least 128) and for the padding past the image width.
     *
     * @param image      image to convert
     * @param bytesPerLine number of bytes written per row
     * @return raw bitmap bytes, row-major, top to bottom
     */
    public default byte[] toRasterBytes(BufferedImage image, int bytesPerLine) {
        int w = image.getWidth();
        int h = image.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream(h * bytesPerLine);

        for (int y = 0; y < h; y++) {
            for (int byteIdx = 0; byteIdx < bytesPerLine; byteIdx++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = byteIdx * 8 + bit;
                    if (x >= w) {
                        b |= (1 << (7 - bit));
                    } else {
                        int rgb = image.getRGB(x, y);
                        int lum = (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
                        if (lum >= 128) b |= (1 << (7 - bit));
                    }
                }
                out.write((byte) b);
            }
        }
        return out.toByteArray();
    }

    /**
     * Not supported for label documents.
     * @param font font used
     * @param size font size
     * @param isWideContext considers a double width context
     * @return never returns
     */
    public default int charsPerLine(Integer font, Integer size, boolean isWideContext) {
        throw new RuntimeException("command not implemented");
    }

}
