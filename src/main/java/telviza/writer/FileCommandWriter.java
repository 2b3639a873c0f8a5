/*
 * Turns card numbers into command files for the driver interface. Each public call hands its cards
 * and a mode letter to writeBatch, which writes one text line per card into a new .pak file in a
 * fixed Windows directory. Every method is synchronized on the writer, so calls on one instance
 * write their files one at a time.
 */
package telviza.writer;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import telviza.TurnstileDriver;

public class FileCommandWriter implements TurnstileDriver {

    private static final String MODE_L = "L";
    private static final String MODE_C = "C";
    private static final String MODE_B = "B";
    private static final String MODE_P = "P";

    @Override
    public synchronized void remove(String card_number) throws IOException {
        writeBatch(Collections.singletonList(card_number), MODE_C);
    }

    @Override
    public synchronized void add(String card_number) throws IOException {
        writeBatch(Collections.singletonList(card_number), MODE_L);
    }

    @Override
    public synchronized void replaceAll2(List<String> cards_number) throws Exception {
        writeBatch(cards_number, MODE_L);
    }

    /**
     * A null or empty list returns early, so no file is created. The name joins the current time
     * in milliseconds and the first card of the batch, giving c:\Catraca\<millis>_123.pak for a
     * batch starting with card 123.
     */
    private synchronized void writeBatch(List<String> cards_number, String mode) throws IOException {
        if (cards_number == null || cards_number.isEmpty()) {
            return;
        }
        final String fileName = String.format("%s\\%s_%s.pak", "c:\\Catraca", System.currentTimeMillis(), cards_number.get(0));
        try (FileWriter fileWriter = new FileWriter(Paths.get(fileName).toFile())) {
            for (String card_number : cards_number) {
                // For card 123 and mode C this writes "FSI+STG]123]C]M]0]" followed by a newline.
                fileWriter.write(String.format("FSI+STG]%s]%s]M]0]\n", card_number, mode));
            }
        }
    }
}
