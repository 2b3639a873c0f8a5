package br.com.mibezo.core.commands;

/**
 * Renders commands using control-code protocol
 */
public class StyledCommands implements PrinterCommands {

    @Override
    public String initCommand() {
        return "\u001B@" + lineSpacingEnd();
    }

    @Override
    public String endCommand() {
        return "\u001B@";
    }

    @Override
    public String bold(boolean toggle) {
        return "\u001BE" + ((toggle ? "\u0001" : "\u0000"));
    }

    @Override
    public String fontStart(int font) {
        return "\u001BM" + ((font == 1 ? "\u0001" : "\u0000"));
    }

    @Override
    public String fontEnd(int font) {
        return "\u001BM\u0000";
    }

    @Override
    public String wrapBoldLarge(String text) {
        return text;
    }
    
    @Override
    public String boldLarge(boolean toggle) {
        return "";
    }

    @Override
    public String lineSpacing(int lines) {
        if(lines >= 40){
            lines = lines - 40;
        }
        return "\u001B3" + (( lines>=0 && lines<256 ? (char)lines : "" ));
    }

    @Override
    public String cut(int lines) {
        return lineSpacing(90) + newLines(3) + "\u001DV" + (lines < 1 ? "\u0001" : "\u0000");
    }

    @Override
    public String openDrawer() {
        return "\u001Bp\u0000\u0019\u00FA";
    }

    @Override
    public String barcode(String type, String code) {
        if (code == null) {
            return "";
        }
        if(code.length() % 2 != 0){
            code = "0" + code;
        }
        return "\u001Dh\u0050\u001DH\u0002\u001DkF" + (char) (code.length()) + code + "\r";
    }

    @Override
    public String qrCode(String data) {
        int length = data.length() + 3;
        char lsb = (char) (length % 256);
        char msb = (char) (length / 256);
        return "\u001D(k\u0004\u00001A2\u0000\u001D(k\u0003\u00001C\u0006\u001D(k\u0003\u00001E0\u001D(k" + lsb + msb + "1P0" + data + "\u001D(k\u0003\u00001Q0";
    }
    



    @Override
    public int charsPerLine(Integer font, Integer size, boolean thermalMode) {
        if(thermalMode){
            return 24;
        }
        if(font==null){
            font = 0;
        }
        if(size==null){
            size = 0;
        }
        
        if(font != 1){
            if(size > 2){
                return 15;
            } else if(size > 0){
                return 24;
            } else {
                return 48;
            }
        } else {
            if(size > 2){
                return 20;
            } else if(size == 2){
                return 30;
            } else if(size == 1){
                return 24;
            } else {
                return 48;
            }
        }
    }
}
