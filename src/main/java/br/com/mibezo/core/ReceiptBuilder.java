package br.com.mibezo.core;

import br.com.mibezo.core.commands.PrinterCommands;
import br.com.mibezo.core.exceptions.InvalidParameterException;
import br.com.mibezo.core.enums.CommandSet;
import br.com.mibezo.core.enums.Manufacturer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReceiptBuilder {
    private StringBuilder buffer = new StringBuilder();
    private Boolean suppressNext;
    private PrinterCommands layout;

    public ReceiptBuilder initPrinter(PrinterDevice device) throws InvalidParameterException {
        Manufacturer manufacturer = Manufacturer.parse(device.resolveManufacturer());
        this.layout = CommandSet.parse(device.getCommandSet()).createCommands(manufacturer, device.getModel());
        return this;
    }
    
    // get complete buffer
    public String getBuffer() {
        return this.buffer.toString();
    }
    
    public boolean isReady() {
        return this.layout.isRaw();
    }
    
    public ReceiptBuilder startDocument() {
        this.buffer.append("<document><add>");
        return this;
    }
    
    public ReceiptBuilder endDocument() {
        this.buffer.append("<add></document>");
        return this;
    }

    public ReceiptBuilder barcode(String value) {
        this.buffer.append("<add><align-center><barcode:")
            .append(value)
            .append("></align-center><add>");
        return this;
    }

    public ReceiptBuilder barcodeLarge(String value) {
        this.buffer.append("<add><align-center><barcode-large:")
            .append(value)
            .append("></align-center><add>");
        return this;
    }

    public ReceiptBuilder qrCode(String value) {
        this.buffer.append("<add><align-center><qrcode:")
            .append(value)
            .append("></align-center><add>");
        return this;
    }

    public ReceiptBuilder image(String src) {
        this.buffer.append("<add><align-center><image:")
            .append(src)
            .append("></align-center><add>");
        return this;
    }

    public ReceiptBuilder fullCut() {
        this.buffer.append("<add><cut:1><add>");
        return this;
    }

    public ReceiptBuilder partialCut() {
        this.buffer.append("<add><cut:0><add>");
        return this;
    }

    public ReceiptBuilder spaceLine(int size) {
        this.buffer.append("<spaceline:")
            .append(size)
            .append("></spaceline>");
        return this;
    }

    public ReceiptBuilder tab() {
        this.buffer.append("<tab/>");
        return this;
    }

    public ReceiptBuilder skipLine() {
        this.buffer.append("<skip-line/>");
        return this;
    }

    public ReceiptBuilder skipLines(int linesCount) {
        this.buffer.append("<skip-line:")
            .append(linesCount)
            .append(">");
        return this;
    }

    public ReceiptBuilder openDrawer() {
        this.buffer.append("<drawer/>");
        return this;
    }

    public ReceiptBuilder beep() {
        this.buffer.append("<beep/>");
        return this;
    }

    public ReceiptBuilder padLine(String pattern, int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(pattern);
        }

        this.buffer.append(sb)
                .append("<add>");
        return this;
    }

    public TextBlock text(String... text) {
        return new TextBlock(text);
    }

    public TextBlock textUpper(String text) {
        return new TextBlock(text.toUpperCase());
    }

    public TextBlock textLower(String text) {
        return new TextBlock(text.toLowerCase());
    }

    public TextBlock textLine(String filler) {
        return new TextBlock().setFill(filler);
    }

    public TextBlock textWithFlag(boolean flag, String... text) {
        this.suppressNext = flag;
        return new TextBlock(text);
    }

    public TextBlock columns(String text1, int maxChars1, String text2, int maxChars2, String text3, int maxChars3) {
        return new TextBlock(text1, maxChars1, text2, maxChars2, text3, maxChars3);
    }

    public TextBlock columnsWithFlag(boolean flag, String text1, int maxChars1, String text2, int maxChars2, String text3, int maxChars3) {
        this.suppressNext = flag;
        return new TextBlock(text1, maxChars1, text2, maxChars2, text3, maxChars3);
    }

    public class TextBlock {
        private List<String> lines;
        private List<Integer> lineSizes;
        private String fill;
        private Integer size;
        private Integer font;
        private boolean boldLarge;
        private boolean underline;
        private boolean bold;
        private boolean alignCenter;
        private boolean alignRight;
        private boolean alignLeft;

        TextBlock(String... lines) {
            this.lines = Arrays.asList(this.normalizeLines(lines));
        }

        TextBlock(String text1, int lineSize1, String text2, int lineSize2, String text3, int lineSize3) {
            this.lines = Arrays.asList(this.normalizeLines(text1, text2, text3));
            this.lineSizes = Arrays.asList(Integer.valueOf(lineSize1), Integer.valueOf(lineSize2), Integer.valueOf(lineSize3));
        }

        private String[] normalizeLines(String... lines) {
            for (int index = 0; index < lines.length; index++) {
                String line = lines[index];
                String normalized = Normalizer.normalize(line, Normalizer.Form.NFD);
                normalized = normalized.replaceAll("[^\\p{ASCII}]", "");
                normalized = normalized.replaceAll("[\\r\\n]+", "<skip-line/>");
                lines[index] = normalized;
            }

            return lines;
        }

        public TextBlock bold() {
            this.bold = true;
            return this;
        }

        public TextBlock setSize(int size) {
            this.size = size;
            return this;
        }

        public TextBlock underline() {
            this.underline = true;
            return this;
        }

        public TextBlock setFont(int font) {
            this.font = font;
            return this;
        }

        public TextBlock alignLeft() {
            this.alignLeft = true;
            return this;
        }

        public TextBlock alignRight() {
            this.alignRight = true;
            return this;
        }

        public TextBlock alignCenter() {
            this.alignCenter = true;
            return this;
        }

        public TextBlock boldLarge() {
            this.boldLarge = true;
            return this;
        }

        TextBlock setFill(String fill) {
            this.fill = fill;
            return this;
        }

        public ReceiptBuilder print() {
            return this.render(true);
        }

        public ReceiptBuilder render(boolean newLine) {
            String completeLine;
            int maxCharsPerLine = ReceiptBuilder.this.layout.charsPerLine(this.font, this.size, this.boldLarge);
            if (null != this.fill && !this.fill.isEmpty()) {
                StringBuilder sb = new StringBuilder(this.fill);
                while (sb.length() < maxCharsPerLine) {
                    sb.append(this.fill);
                }
                this.lines = new ArrayList<>();

                this.lines.add(sb.substring(0, maxCharsPerLine));
            } else if (null != this.lineSizes) {
                int maxSize = 6;
                int padding = 0;

                for (int lineIndex = 0; lineIndex < this.lineSizes.size(); lineIndex++) {
                    Integer currentLineSize = (new BigDecimal(maxCharsPerLine))
                            .divide(new BigDecimal(maxSize), RoundingMode.HALF_DOWN)
                            .setScale(0, RoundingMode.HALF_DOWN)
                            .multiply(new BigDecimal(this.lineSizes.get(lineIndex)))
                            .intValue();

                    if (0 != maxCharsPerLine % maxSize) {
                        if (maxCharsPerLine % this.lineSizes.size() == 0) {
                            padding++;
                        } else if (maxCharsPerLine % 2 == 0 && 0 < lineIndex) {
                            padding++;
                        } else if (lineIndex == this.lineSizes.size() - 1) {
                            padding++;
                        }
                    }

                    StringBuilder order = new StringBuilder(this.lines.get(lineIndex));

                    for (int l = currentLineSize - padding; order.length() < l;) {
                        if (0 == lineIndex) {
                            order.append(" ");
                        } else {
                            order.insert(0, " ");
                        }
                    }

                    padding += order.length() - currentLineSize;
                    this.lines.set(lineIndex, order.toString());
                }
            } else if (1 < this.lines.size()) {
                // explode
                int lineCount = this.lines.size() - 1;
                int totalChars = 0;

                for (String line : this.lines) {
                    totalChars += line.replaceAll("<[^>]*>", "").length();
                }

                int dynamicVolatility = maxCharsPerLine - totalChars % maxCharsPerLine;

                if (dynamicVolatility != maxCharsPerLine) {
                    BigDecimal bUnd = new BigDecimal(lineCount);

                    StringBuilder fillBuilder = new StringBuilder();
                    while (fillBuilder.length() < dynamicVolatility) {
                        fillBuilder.append(" ");
                    }

                    BigDecimal bDynamicVolatility = new BigDecimal(dynamicVolatility);
                    BigDecimal minRequiredSize = bDynamicVolatility.divide(bUnd, RoundingMode.HALF_DOWN);

                    String firstLine = this.lines.get(0);
                    firstLine += fillBuilder.substring(0,
                            minRequiredSize.add(bDynamicVolatility.remainder(bUnd)).intValue());
                    this.lines.set(0, firstLine);

                    for (int lineRemaining = 1; lineRemaining < lineCount; lineRemaining++) {
                        firstLine = this.lines.get(lineRemaining);

                        firstLine += fillBuilder.substring(0, minRequiredSize.intValue());
                        this.lines.set(lineRemaining, firstLine);
                    }
                }
            }

            if (null != ReceiptBuilder.this.suppressNext && !ReceiptBuilder.this.suppressNext) {
                ReceiptBuilder.this.suppressNext = null;

                return ReceiptBuilder.this;
            }

            ReceiptBuilder.this.suppressNext = null;

            String lines = "";
            for (String line : this.lines) {
                lines += line;
            }

            // wrap the text to the line width and pad each piece by its alignment
            if (!ReceiptBuilder.this.layout.isPrintable()) {
                String src = lines;
                List<String> wrapped = new ArrayList<>();
                String brk = "<skip-line/>";

                while (true) {
                    int nextBreak = src.indexOf(brk, 0);
                    if (src.replaceAll("<[^>]*>", "").length() <= maxCharsPerLine) {
                        wrapped.add(src);
                        src = "";
                        for (int c = 0; c < wrapped.size(); c++) {
                            String running = wrapped.get(c);
                            StringBuilder lineBuilder = new StringBuilder(running);

                            for (int qty = lineBuilder.toString().replaceAll("<[^>]*>", "").length(); qty < maxCharsPerLine; qty++) {
                                if (!(this.alignLeft || (this.alignCenter && 0 == qty % 2))) {
                                    if (this.alignCenter || this.alignRight) {
                                        lineBuilder.insert(0, " ");
                                    } else {
                                        break;
                                    }
                                } else {
                                    lineBuilder.append(" ");
                                }
                            }
                            src += lineBuilder.toString();
                        }
                        break;
                    }

                    if (-1 != nextBreak && nextBreak < maxCharsPerLine) {
                        wrapped.add(src.substring(0, nextBreak + brk.length())
                                .replace(brk, ""));
                        src = src.substring(nextBreak + brk.length());
                    } else {
                        wrapped.add(src.substring(0, maxCharsPerLine));
                        src = src.substring(maxCharsPerLine);
                    }
                }
                lines = src;
            }

            completeLine = lines;
            if (this.bold) {
                completeLine = "<bold>" + completeLine + "</bold>";
            }
            if (this.alignLeft) {
                completeLine = "<align-left>" + completeLine + "</align-left>";
            }
            if (this.alignRight) {
                completeLine = "<align-right>" + completeLine + "</align-right>";
            }
            if (this.alignCenter) {
                completeLine = "<align-center>" + completeLine + "</align-center>";
            }
            if (this.boldLarge) {
                completeLine = "<boldlarge>" + completeLine + "</boldlarge>";
            }

            if (this.underline) {
                completeLine = "<underline>" + completeLine + "</underline>";
            }
            if (null != this.font) {
                completeLine = "<font:" + this.font + ">" + completeLine + "</font>";
            }
            if (null != this.size) {
                completeLine = "<size:" + this.size + ">" + completeLine + "</size>";
            }

            ReceiptBuilder.this.buffer.append(completeLine)
                    .append("<add>");

            if (newLine) {
                ReceiptBuilder.this.buffer.append("<skip-line/>");
            }

            return ReceiptBuilder.this;
        }
    }
}
