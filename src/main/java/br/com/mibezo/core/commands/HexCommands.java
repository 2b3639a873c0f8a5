package br.com.mibezo.core.commands;

/**
 * Renders commands using control-code protocol
 */
public class HexCommands implements PrinterCommands{

    @Override
    public String initCommand() {
        return "" + lineSpacingEnd();
    }

    @Override
    public String endCommand() {
        return "";
    }
    
    @Override
    public String bold(boolean toggle) {
        return "" + ((toggle ? "" : ""));
    }

    @Override
    public String fontStart(int font) {
        return "" + ((font == 1 ? "" : ""));
    }

    @Override
    public String fontEnd(int font) {
        return "";
    }

    @Override
    public String sizeStart(int size) {
        if(size > 2){
            return "";
        }
        if(size == 2){
            return "";
        }
        if(size == 1){
            return boldLarge(true);
        }
        return "";
    }

    @Override
    public String sizeEnd(int size) {
        return "";
    }

    @Override
    public String lineSpacing(int lines) {
        if(lines >= 40){
            lines = lines - 40;
        }
        return "" + (( lines>=0 && lines<256 ? (char)lines : "" ));
    }

    @Override
    public String cut(int lines) {
        return lineSpacing(40) + newLines(4) + "";
    }

    @Override
    public String openDrawer() {
        return "";
    }

    @Override
    public String barcode(String type, String code) {
        if (code == null) {
            return "";
        }
        if(code.length() % 2 != 0){
            code = "" + code;
        }
        return "" + (char) (code.length()) + code + "\r";
    }

    @Override
    public String qrCode(String data) {
        int length = data.length() + 3;
        char lsb = (char) (length % 256);
        char msb = (char) (length / 256);
        return "" + lsb + msb + "" + data + "";
    }
    



    @Override
    public int charsPerLine(Integer font, Integer size, boolean thermalMode) {
        if(font == null){
            font = 0;
        }
        if(size == null){
            size = 0;
        }
        if(thermalMode){
            return 21;
        }
        
        if(size > 2){
            return 14;
        }
        if(size > 0){
            return 21;
        }
        return font==1 ? 56 : 42;
    }
}
