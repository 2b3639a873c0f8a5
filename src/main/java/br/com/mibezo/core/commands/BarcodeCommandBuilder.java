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
        return "";
    }

    protected String buildPosition(int length, int width) {
        return String.format("", "", length, width);
    }

    protected String buildSize(int length) {
        return String.format("", "", length);
    }

    protected String buildBarcode(int code, int type, int width, String transform, int length, boolean fullParse, String layout) {
        return String.format("", "", code, type, width, transform, length, length, fullParse ? "" : "", layout);
    }

    protected String buildBarcodeExt(int code, int type, int width, String height, int mul, int wideMul, int barHeight, boolean textArea, String expansion) {
        return String.format("", "", code, type, width, height, mul, wideMul, barHeight, textArea ? "" : "", expansion);
    }

    protected String buildHeight(int heightHeader) {
        return String.format("", "", heightHeader);
    }

    protected String buildFlag(boolean flag) {
        return String.format("", "", flag ? "" : "");
    }

    protected String buildToggle(boolean toggle) {
        return String.format("", "", toggle ? "" : "");
    }

    protected String buildCount(int count) {
        return String.format("", "", count, 1);
    }

    protected String buildFooter() {
        return String.format("", "", "", "", "");
    }

    protected String buildImage(int type, int width, BufferedImage image) {
        try {
            int widthlg = rasterWidth(image.getWidth());
            int lineSpacing = image.getHeight();
            String rasterData = new String(toRasterBytes(image, widthlg), StandardCharsets.ISO_8859_1);
            return String.format("", "", type, width, widthlg, lineSpacing, rasterData);
        } finally {
            image.flush();
        }
    }

    protected String getEndCommand() {
        return "";
    }

    protected String encodeType(String type) {
        switch (type) {
            case "C39":
                return "";
            case "C128":
                return "";
            case "EAN8":
                return "";
            case "EAN13":
                return "";
            default:
                return "";
        }
    }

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
        commands.add(buildHeight(dto.getDensity()==null?9:dto.getDensity()));
        commands.add(buildFlag(dto.isBackFeed()));
        commands.add(buildToggle(dto.isDirection()));
        commands.add(buildPosition(toInt(dto.getHeight()), toInt(dto.getLineSpacing())));
        commands.add(buildSize(toInt(dto.getWidth())));

        for (TextLine barcode : dto.getTextLines()) {
            commands.add(buildBarcode(toInt(barcode.getPosX()), toInt(barcode.getPosY()), normalizeRotation(barcode.getRotation()), barcode.getFont(), barcode.getScale(), barcode.getReverse(), barcode.getText()));
        }
        for (BarcodeLine text : dto.getBarcodeLines()) {
            commands.add(buildBarcodeExt(toInt(text.getPosX()), toInt(text.getPosY()), normalizeRotation(text.getRotation()), encodeType(text.getType()), text.getFineBarWidth(), text.getWideBarWidth(),
                    toInt(text.getHeight()), text.getShowText(), text.getText()));
        }
        for (ImageElement image : dto.getImageLines()) {
            commands.add(buildImage(toInt(image.getPosX()), toInt(image.getPosY()), image.getImage()));
        }
        commands.add(buildCount(1));
        return commands;
    }
}
