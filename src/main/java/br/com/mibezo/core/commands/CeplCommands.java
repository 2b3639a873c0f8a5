package br.com.mibezo.core.commands;

/**
 * Renders commands using CEPL protocol
 */
public class CeplCommands implements PrinterCommands {

    @Override
    public String alignRight(boolean toggle) {
        return toggle ? "<ad>" : "</ad>";
    }
    
    @Override
    public String alignCenter(boolean toggle) {
        return toggle ? "<ce>" : "</ce>";
    }
    
    @Override
    public String bold(boolean toggle) {
        return toggle ? "<b>" : "</b>";
    }
    
    @Override
    public String underline(boolean toggle) {
        return toggle ? "<s>" : "</s>";
    }

    @Override
    public String fontStart(int font) {
        switch(font){
            case 1:
                return "<c>";
            case 2:
                return "<i>";
            case 3:
                return "<c><i>";
        }
        return "";
    }

    @Override
    public String fontEnd(int font) {
        switch(font){
            case 1:
                return "</c>";
            case 2:
                return "</i>";
            case 3:
                return "</i></c>";
        }
        return "";
    }

    @Override
    public String sizeStart(int size) {
        switch(size){
            case 1:
                return "<e>";
            case 2:
                return "<e><da>";
            case 3:
                return "<xl>";
        }
        return "";
    }

    @Override
    public String sizeEnd(int size) {
        switch(size){
            case 1:
                return "</e>";
            case 2:
                return "</da></e>";
            case 3:
                return "</xl>";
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
        return "<sl>" + lines + "</sl>";
    }

    @Override
    public String newLine() {
        return "<l></l>";
    }

    @Override
    public String openDrawer() {
        return "<g></g>";
    }

    @Override
    public String barcode(String type, String code) {
        return "<code128>" + code + "</code128>";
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
        return "\u001B!" + ((toggle ? "!" : "\u0000"));
}
}
