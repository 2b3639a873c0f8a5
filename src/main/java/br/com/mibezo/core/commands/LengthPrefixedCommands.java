package br.com.mibezo.core.commands;

/**
 * Renders commands using length-prefixed barcode and QR code data
 */
public class LengthPrefixedCommands implements PrinterCommands {

    @Override
    public String initCommand() {
        return "" + lineSpacingEnd();
    }

    @Override
    public String bold(boolean toggle) {
        return "" + ((toggle ? "" : ""));
    }

    @Override
    public String sizeStart(int size) {
        if(size > 1){
            return "";
        }
        if(size > 0){
            return "" + boldLarge(true);
        }
        return boldLarge(false) + "";
    }

    @Override
    public String sizeEnd(int size) {
        return "" + boldLarge(false);
    }
    
    @Override
    public String lineSpacing(int lines){
        if(lines >= 40){
            lines = lines - 35;
        }
        return "" + (char) lines;
    }

    @Override
    public String cut(int lines) {
        return lines < 1 ? "" : "";
    }

    @Override
    public String openDrawer() {
        return "";
    }

    @Override
    public String barcode(String type, String code) {
        return "" + (char) code.length() + code + "" + initCommand();
    }

    @Override
    public String qrCode(String data) {
        int length = data.length()+3;
        char lsb = (char) (length % 256);
        char msb = (char) (length / 256);
        return "" + lsb + msb + data + initCommand();
    }
    
    @Override
    public int charsPerLine(Integer font, Integer size, boolean thermalMode) {
        if(thermalMode || (size!=null && size>0)){
            return 33;
        }
        return 67;
    }
}
