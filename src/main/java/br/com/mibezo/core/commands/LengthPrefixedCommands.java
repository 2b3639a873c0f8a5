package br.com.mibezo.core.commands;

/**
 * Renders commands using length-prefixed barcode and QR code data
 */
public class LengthPrefixedCommands implements PrinterCommands {

    @Override
    public String initCommand() {
        return "\u001B@" + lineSpacingEnd();
    }

    @Override
    public String bold(boolean toggle) {
        return "\u001B" + ((toggle ? "E" : "F"));
    }

    @Override
    public String sizeStart(int size) {
        if(size > 1){
            return "\u001BW\u0001\u001Bd\u0001";
        }
        if(size > 0){
            return "\u001Bd\u0000" + boldLarge(true);
        }
        return boldLarge(false) + "\u001BW\u0000\u001Bd\u0000";
    }

    @Override
    public String sizeEnd(int size) {
        return "\u001BW\u0000\u001Bd\u0000" + boldLarge(false);
    }
    
    @Override
    public String lineSpacing(int lines){
        if(lines >= 40){
            lines = lines - 35;
        }
        return "\u001B3" + (char) lines;
    }

    @Override
    public String cut(int lines) {
        return lines < 1 ? "\u001Bm" : "\u001Bw";
    }

    @Override
    public String openDrawer() {
        return "\u001Bv\u008C";
    }

    @Override
    public String barcode(String type, String code) {
        return "\u001DkE" + (char) code.length() + code + "\n" + initCommand();
    }

    @Override
    public String qrCode(String data) {
        int length = data.length()+3;
        char lsb = (char) (length % 256);
        char msb = (char) (length / 256);
        return "\u001DkQ\u0002\u000C\u0008\u0001\u0001" + lsb + msb + data + initCommand();
    }
    
    @Override
    public int charsPerLine(Integer font, Integer size, boolean thermalMode) {
        if(thermalMode || (size!=null && size>0)){
            return 33;
        }
        return 67;
    }
}
