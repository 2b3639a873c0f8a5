/*
 * Renders the sample label and embeds its Base64 BMP as the only image element of a print layout.
 * That layout's JSON goes into a labels array, which becomes the text of a printer device
 * description. The device is then handed to the queue of a new printer manager.
 */
package br.com.mibezo.core.render;

import br.com.mibezo.core.PrintUtils;
import br.com.mibezo.core.PrinterDevice;
import br.com.mibezo.core.PrinterManager;
import br.com.mibezo.core.label.ImageElement;
import br.com.mibezo.core.label.PrintLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.FontFormatException;
import java.io.IOException;

class PrinterDemo {
    public static void main(String[] args) throws IOException, FontFormatException {
        PrintLayout printLayout = new PrintLayout();
        printLayout.setHeight(60);
        printLayout.setWidth(40);
        printLayout.setLineSpacing(2);
        ImageElement image = new ImageElement();
        image.setX(0);
        image.setY(1);
        image.setImage(new LabelSample().toBase64());
        printLayout.getImageLines().add(image);
        JsonObject obj = new JsonObject();
        JsonArray labels = new JsonArray();
        // toJson2 yields a string, which is parsed back into a JSON object so it can join the
        // array.
        labels.add(PrintUtils.parseJsonObject(printLayout.toJson2()));
        obj.add("labels", labels);

        PrinterDevice pp = new PrinterDevice();
        pp.setManufacturer("ELGIN");
        pp.setProducer("ELGINL42");
        pp.setName("ELGINL42");
        pp.setCommunicationType("DIRECT");
        pp.setCommandSet("BPLB");
        // A first command-line argument replaces the default host and port.
        pp.setPort(args.length > 0 ? args[0] : "192.168.1.69:9100");

        pp.setText(obj.toString());
        new PrinterManager(300L, 50D, 60D, System.out::println).enqueue(pp);
    }
}
