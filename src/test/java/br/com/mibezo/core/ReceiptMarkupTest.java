package br.com.mibezo.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.mibezo.core.commands.ControlCodeCommands;
import br.com.mibezo.core.commands.TemplateParser;
import br.com.mibezo.core.enums.CommandSet;
import br.com.mibezo.core.enums.Manufacturer;

import org.junit.jupiter.api.Test;

class ReceiptMarkupTest {

    private PrinterDevice device(String manufacturer, String model) {
        PrinterDevice device = new PrinterDevice();
        device.setManufacturer(manufacturer);
        device.setModel(model);
        return device;
    }

    @Test
    void tabsLineSkipsAndCutsBecomeEscPos() throws Exception {
        String markup = new ReceiptBuilder().initPrinter(device("EPSON", null))
                .tab().skipLines(3).fullCut().partialCut().getBuffer();

        assertArrayEquals(new String[] {"\t\n\n\n",
                "\u001B3F\n\n\n\u001DV\u0000", "", "\u001B3F\n\n\n\u001DV\u0001"},
                new TemplateParser(new ControlCodeCommands()).parseMarkup(markup));

        // Bematech: the feed before the cut keeps a line spacing, so the cut falls below the text
        String cut = new ReceiptBuilder().initPrinter(device("BEMATECH", null)).fullCut().getBuffer();
        assertArrayEquals(new String[] {"", "\u001B32\n\n\n\n\u001Bm"},
                new TemplateParser(CommandSet.ESCPOS.createCommands(Manufacturer.BEMATECH, null)).parseMarkup(cut));
    }

    @Test
    void lastColumnKeepsARowWithinAnOddLineWidth() throws Exception {
        String buffer = new ReceiptBuilder().initPrinter(device("TECTOY", "Q4"))
                .columns("ITEM", 2, "QTD", 2, "TOTAL", 2).print().getBuffer();

        String row = buffer.substring(0, buffer.indexOf("<add>"));
        assertEquals(47, row.length());
        assertTrue(row.startsWith("ITEM ") && row.endsWith(" TOTAL"));
    }

    @Test
    void previewKeepsLineBreaks() throws Exception {
        String html = new HtmlRenderer(device("EPSON", null)).toHtml("<align-center>A B\nC</align-center>");

        assertTrue(html.contains("A&nbsp;B&#013;C"), html);
    }
}
