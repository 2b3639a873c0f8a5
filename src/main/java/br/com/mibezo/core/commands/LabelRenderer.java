package br.com.mibezo.core.commands;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.mibezo.core.label.BarcodeLine;
import br.com.mibezo.core.label.ImageElement;
import br.com.mibezo.core.label.PrintLayout;
import br.com.mibezo.core.label.TextLine;

/**
 * Renders structured labels into printer commands.
 * Inherits from @{@link LabelCommands} base.
 * Implements @{@link PrinterCommands} behaviour.
 */
public class LabelRenderer implements LabelCommands {

    /**
     * Begins the layout.
     * @return string encoded
     */
    protected String headerLine() {
        return "N";
    }

    protected String positionLine(int x, int y) {
        return String.format("%s%d,%d", "Q", x, y);
    }

    protected String heightLine(int h) {
        return String.format("%s%d", "q", h);
    }

    /**
     * Text element.
     * @param x x-position of the origin
     * @param y y-position of the origin
     * @param rotate rotation index
     * @param font font name
     * @param w character size
     * @param inverse if the text is printed inverted
     * @param content text to print based on the current font
     * @return string encoded
     *
     */
    protected String barcodeLine(int x, int y, int rotate, String font, int w, boolean inverse, String content) {
        return String.format("%s%d,%d,%d,%s,%d,%d,%s,\"%s\"", "A", x, y, rotate, font, w, w, (inverse ? "R" : "N"), content);
    }

    /**
     * Barcode element.
     * @param x x-position of the origin
     * @param y y-position of the origin
     * @param rotate rotation index
     * @param type barcode type code
     * @param fineBarWidth narrow bar width
     * @param wideBarWidth wide bar width
     * @param height symbol height
     * @param showContent if the content is printed as text
     * @param content barcode data
     * @return string encoded
     *
     */
    protected String qrLine(int x, int y, int rotate, String type, int fineBarWidth, int wideBarWidth, int height, boolean showContent, String content) {
        return String.format("%s%d,%d,%d,%s,%d,%d,%d,%s,\"%s\"", "B", x, y, rotate, type, fineBarWidth, wideBarWidth, height, (showContent ? "B" : "N"), content);
    }

    protected String widthLine(int w) {
        return String.format("%s%d", "D", w);
    }

    protected String inverseLine(boolean inverse) {
        return String.format("%s%s", "J", (inverse ? "F" : "B"));
    }



    protected String rotateLine(boolean rotate) {
        return String.format("%s%s", "Z", (rotate ? "B" : "T"));
    }

    /**
     * Prints the label.
     * @param copies quantity
     * @return string encoded
     *
     */
    protected String copiesLine(int copies) { return String.format("%s%d,%d", "P", copies, 1); }

    /**
     * Ends the layout.
     * @return string encoded
     */
    protected String endLine() {
        return String.format("", "", "", "", "");
    }

    protected String imageLine(int x, int y, BufferedImage img) {

        try {
            int bytesPerLine = bitsToBytesCeil(img.getWidth());
            int height = img.getHeight();

            String bitmapData = new String(toRasterBytes(img, bytesPerLine), StandardCharsets.ISO_8859_1);

            return String.format("%s%d,%d,%d,%d,%s", "GW", x, y, bytesPerLine, height, bitmapData);

        } finally {
            img.flush();
        }
    }

    protected String footer() {
        return "";
    }

    protected String barcodeTypeCode(String type) {
        switch (type) {
            case "C39": return "3";
            case "C128": return "1";
            case "EAN8": return "E80";
            case "EAN13": return "E30";
        }

        return "1";
    }

    public Integer rotationIndex(Integer rotation) {
        if (rotation == null) rotation = 0;

        List<Integer> rotationIndex = Arrays.asList(0, 90, 180, 270);
       
        if (!rotationIndex.contains(rotation)) rotation = 0;

        return rotationIndex.indexOf(rotation);
    }

    @Override
    public List<String> renderLabel(PrintLayout layout) {
        List<String> render = new ArrayList<>();

        render.add(headerLine());

        render.add(widthLine(layout.getDensity() == null ? 9 : layout.getDensity()));
        render.add(inverseLine(layout.isBackFeed()));
        render.add(rotateLine(layout.isDirection()));
        render.add(positionLine(bytesToBits(layout.getHeight()), bytesToBits(layout.getLineSpacing())));
        render.add(heightLine(bytesToBits(layout.getWidth())));


        for (TextLine text : layout.getTextLines()) {
            render.add(barcodeLine(
                bytesToBits(text.getPosX()),
                bytesToBits(text.getPosY()),
                rotationIndex(text.getRotation()),
                text.getFont(),
                text.getSize(),
                text.getReverse(),
                text.getText()
            ));
        }

        for (BarcodeLine barcode : layout.getBarcodeLines()) {
            render.add(qrLine(
                bytesToBits(barcode.getPosX()),
                bytesToBits(barcode.getPosY()),
                rotationIndex(barcode.getRotation()),
                barcodeTypeCode(barcode.getCode()),
                barcode.getFineBarWidth(),
                barcode.getWideBarWidth(),
                bytesToBits(barcode.getHeight()),
                barcode.getShowText(),
                barcode.getText()
            ));
        }

        for (ImageElement imageLine : layout.getImageLines()) {
            render.add(imageLine(
                bytesToBits(imageLine.getPosX()),
                bytesToBits(imageLine.getPosY()),
                imageLine.getImage()
            ));
        }


        render.add(copiesLine(1));

        return render;
    }

}
