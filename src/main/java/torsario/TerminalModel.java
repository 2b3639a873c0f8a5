/*
 * Lists the terminal models, each with a label and a port, and maps each one to a driver: WILBOR
 * and WILLTECH get a DisplayService on port 1001, and GERTEC gets a PrinterService on port 6550.
 * fromName matches constant names ignoring case, so "gertec" finds GERTEC, and it returns null for
 * null or unknown names.
 */
package torsario;

import torsario.display.DisplayService;
import torsario.printer.PrinterService;

public enum TerminalModel {
    WILBOR("WILBOR", 1001), WILLTECH("WILLTECH", 1001), GERTEC("GERTEC", 6550);
    public final int port;
    private final String label;

    TerminalModel(String label, int port) {
        this.label = label;
        this.port = port;
    }

    public static TerminalDriver createDriver(TerminalModel model) {
        switch (model) {
            case WILBOR:
            case WILLTECH:
                return new DisplayService();
            case GERTEC:
                return new PrinterService();
        }
        return null;
    }

    public static TerminalModel fromName(String name) {
        if (name == null) {
            return null;
        }
        for (TerminalModel model : TerminalModel.values()) {
            if (model.name().equalsIgnoreCase(name)) {
                return model;
            }
        }
        return null;
    }

    public String getLabel() {
        return label;
    }

    public int getPort() {
        return port;
    }

}
