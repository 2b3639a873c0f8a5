package br.com.mibezo.core;

import br.com.mibezo.core.enums.CommandSet;
import br.com.mibezo.core.enums.Manufacturer;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public interface Printer extends AutoCloseable {
    void start(PrinterDevice printerDevice) throws Exception;
    void print(String text) throws Exception;
    default List<PrinterDevice> list() {
        return new ArrayList<>();
    }
    default void config(PrinterDevice printerDevice) throws Exception {
    };

    default JsonObject printAll(PrinterDevice printerDevice, String[] lines, Manufacturer manufacturer, CommandSet commandSet) {
        try {
            Thread.sleep(50);
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            this.start(printerDevice);
        } catch(Exception e) {
            e.printStackTrace();
            return printerDevice.buildResponse(e);
        }

        try {
            if (Manufacturer.BEMATECH.equals(manufacturer) || "DR800L".equals(printerDevice.getModel())) {
                if (CommandSet.ESCPOS.equals(commandSet)) {
                    for (String current : lines) {
                        this.print(current);
                        try {
                            Thread.sleep(20);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    for (String current : lines) {
                        this.print(current);
                    }
                }
            } else {
                for (String current : lines) {
                    this.print(current);
                }
            }

            try {
                Thread.sleep(200);
            } catch(Exception e) {
                e.printStackTrace();
            }
            this.close();
            try {
                Thread.sleep(200);
            } catch(Exception e) {
                e.printStackTrace();
            }

            JsonObject obj = printerDevice.buildResponse((Exception) null);

            return obj;
        } catch(Exception e) {
            e.printStackTrace();

            try {
                this.close();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            
            return printerDevice.buildResponse(e);
        }
    };
}
