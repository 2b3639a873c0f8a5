package br.com.mibezo.core.commands;

/**
 * Renders commands using CEPL protocol
 */
public class CeplCommands implements PrinterCommands {

    @Override
    public String alignRight(boolean toggle) {
        return toggle ? "" : "";
    }
    
    @Override
    public String alignCenter(boolean toggle) {
        return toggle ? "" : "";
    }
    
    @Override
    public String bold(boolean toggle) {
        return toggle ? "" : "";
    }
    
    @Override
    public String underline(boolean toggle) {
        return toggle ? "" : "";
    }

    @Override
    public String fontStart(int font) {
        switch(font){
            case 1:
                return "";
            case 2:
                return "";
            case 3:
                return "";
        }
        return "";
    }

    @Override
    public String fontEnd(int font) {
        switch(font){
            case 1:
                return "";
            case 2:
                return "";
            case 3:
                return "";
        }
        return "";
    }

    @Override
    public String sizeStart(int size) {
        switch(size){
            case 1:
                return "";
            case 2:
                return "";
            case 3:
                return "";
        }
        return "";
    }

    @Override
    public String sizeEnd(int size) {
        switch(size){
            case 1:
                return "";
            case 2:
                return "";
            case 3:
                return "";
        }
        return "";
    }
    
    @Override
    public String lineSpacing(int lines) {
        return "<cespl>";
    }

    @Override
    public String lineSpacingEnd() {
        return "</cespl>";
    }
    
    @Override
    public String cut(int lines) {
        return "<gui></gui>";
    }

    @Override
    public String newLines(int lines) {
        return "" + lines + "";
    }

    @Override
    public String newLine() {
        return "";
    }

    @Override
    public String openDrawer() {
        return "";
    }

    @Override
    public String barcode(String type, String code) {
        return "" + code + "";
    }

    @Override
    public String qrCode(String data) {
        return "<qrCode>" + data +"</qrCode>";
    }

    @Override
    public String tab() {
        return "<tab>";
    }

    @Override
    public String endCommand() {
        return "";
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
                return 16;
            } else if(size > 0){
                return 24;
            } else {
                return 48;
            }
        } else {
            if(size > 2){
                return 21;
            } else if(size == 2){
                return 32;
            } else if(size == 1){
                return 24;
            } else {
                return 64;
            }
        }
    }

    @Override
    public String boldLarge(boolean toggle) {
        return "" + ((toggle ? "!" : ""));
}
}
