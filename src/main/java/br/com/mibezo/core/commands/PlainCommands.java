/*
 * Reports itself as structured and turns a label name into a one-element array; mode listing and
 * line width are unsupported.
 */
package br.com.mibezo.core.commands;

import java.util.List;

public class PlainCommands implements PrinterCommands {
    @Override
    public boolean isStructured() {
        return true;
    }

    @Override
    public String[] parseLabels(String name) {
        return new String[]{name};
    }

    /**
     * Both this method and charsPerLine throw RuntimeException on every call.
     */
    public List<String> listModes() {
        throw new RuntimeException("command not implemented");
    }

    @Override
    public int charsPerLine(Integer font, Integer effect, boolean thermalmode) {
        throw new RuntimeException("command not implemented");
    }
}
