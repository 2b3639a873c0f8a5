package br.com.mibezo.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.mibezo.core.enums.CommandSet;
import br.com.mibezo.core.enums.Manufacturer;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrinterManagerTest {

    private static final String LABEL = "{\"labels\":[{\"width\":40,\"height\":60,\"lineSpacing\":2,"
            + "\"textLines\":[{\"x\":2,\"y\":3,\"rotation\":0,\"font\":\"2\",\"size\":1,\"reverse\":false,\"text\":\"Milk Tea\"}],"
            + "\"barcodeLines\":[{\"x\":2,\"y\":10,\"code\":\"EAN13\",\"rotation\":90,\"height\":5,\"fine_bar_width\":2,"
            + "\"wide_bar_width\":4,\"showText\":true,\"showTextUp\":false,\"text\":\"7891234567895\"}]}]}";

    @TempDir
    Path dir;

    private JsonObject print(PrinterDevice device) throws Exception {
        CompletableFuture<JsonObject> response = new CompletableFuture<>();
        new PrinterManager(300L, 50D, 60D, response::complete).enqueue(device);
        return response.get(10, TimeUnit.SECONDS);
    }

    private PrinterDevice device(String commandSet, String text) {
        PrinterDevice device = new PrinterDevice();
        device.setManufacturer("ZEBRA");
        device.setCommandSet(commandSet);
        device.setCommunicationType("FAKE");
        device.setPort(dir.resolve("printer.out").toString());
        device.setExternalCode("job-1");
        device.setText(text);
        return device;
    }

    @Test
    void zplLabelJobIsWrittenWithItsLengthInDots() throws Exception {
        JsonObject response = print(device("ZPL", LABEL));

        assertFalse(response.get("error").getAsBoolean());
        assertEquals("job-1", response.getAsJsonObject("params").get("external_code").getAsString());
        assertEquals("^XA\n^LL480\n^FO16,24\n^A2N,8,8\n\n^FDMilk Tea\n^FS\n^FO16,80\n^BER,40,Y,N\n^FD7891234567895\n^FS\n"
                + "^PQ1,1,1,N\n^XZ\n", Files.readString(dir.resolve("printer.out")));
    }

    @Test
    void pplbLabelLinesCarryTheLabelCommands() {
        String[] lines = CommandSet.PPLB.createCommands(Manufacturer.ARGOX, null).parseLabels(LABEL);

        assertArrayEquals(new String[] {"N\n", "D9\n", "JB\n", "ZT\n", "Q480,16\n", "q320\n",
                "A16,24,0,2,1,1,N,\"Milk Tea\"\n", "B16,80,1,E30,2,4,40,B,\"7891234567895\"\n", "P1,1\n"}, lines);
        assertArrayEquals(lines, CommandSet.BPLB.createCommands(Manufacturer.ELGIN, null).parseLabels(LABEL));
    }

    @Test
    void badMarkupIsReportedAsAnErrorAndNothingIsPrinted() throws Exception {
        JsonObject response = print(device("ESCPOS", "<document><add><size:grande>x</size><add></document>"));

        assertTrue(response.get("error").getAsBoolean());
        assertTrue(response.get("message").getAsString().contains("grande"));
        assertFalse(Files.exists(dir.resolve("printer.out")));

        // a serial printer whose port isn't there
        PrinterDevice serial = device("ESCPOS", "<document><add>x</add></document>");
        serial.setCommunicationType("SERIAL");
        serial.setPort("COM99");
        JsonObject unopened = print(serial);
        assertTrue(unopened.get("error").getAsBoolean());
        assertEquals("Erro ao iniciar comunicação com a impressora.", unopened.get("message").getAsString());
    }
}
