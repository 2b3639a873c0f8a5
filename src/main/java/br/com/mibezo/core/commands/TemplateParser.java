package br.com.mibezo.core.commands;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateParser {

    private PrinterCommands cmds;
    private Pattern pattern;

    /**
     * Instantiate a TemplateParser for the given command context;
     * @param cmds is the PrinterCommands to be used while parsing markups.
     */
    public TemplateParser(PrinterCommands cmds) {
        this.cmds = cmds;

        pattern = Pattern.compile("<[\\w-]+:[^>]*>");
    }

    /**
     * Strips a numeric value from a personalized markup: <tagname:value>
     * @param data String with the personalized markup
     * @return the int value contained
     */
    public int parseNumber(String data) {
        return Integer.parseInt(stripAttribute(data));
    }

    /**
     * Strips all markup characters and returns the plain attribute value.
     *
     * @param data string with <markup>:value<markup> format
     * @return the value wrapped in mark-up labels;
     */
    public String stripAttribute(String data) {
        return data
                .replaceAll("<[\\w-]+:", "")
                .replace("/>", "")
                .replace(">", "");
    }

    /**
     * Adds PrinterCommands identifications to a formatted document.
     * @param data is a structured document; uses <code>PrinterCommands</code> to provide
     *             fast annotation parsing.
     * @return array of details to be printed;
     */
    public String[] parseMarkup(String data) {

        if (cmds.isStructured())
            return cmds.parseLabels(data);

        data = data
            .replace("<document>", cmds.initCommand())
            .replace("</document>", cmds.endCommand())
            .replace("<bold>", cmds.bold(true))
            .replace("</bold>", cmds.bold(false))
            .replace("<underline>", cmds.underline(true))
            .replace("</underline>", cmds.underline(false))
            .replace("<boldlarge>", cmds.boldLarge(true))
            .replace("</boldlarge>", cmds.boldLarge(false))
            .replace("<align-right>", cmds.alignRight(true))
            .replace("</align-right>", cmds.alignRight(false))
            .replace("<align-left>", cmds.alignLeft(true))
            .replace("</align-left>", cmds.alignLeft(false))
            .replace("<align-center>", cmds.alignCenter(true))
            .replace("</align-center>", cmds.alignCenter(false))
            .replace("<drawer/>", cmds.openDrawer())
            .replace("<beep/>", cmds.beep())
            .replace("<tab/>", cmds.tab())
            .replace("<skip-line/>", cmds.newLine());

        Matcher matcher = pattern.matcher(data);
        while(matcher.find()) {
            if (matcher.group().contains("<font:")) {
                data = data
                    .replace(matcher.group(), cmds.fontStart(parseNumber(matcher.group())))
                    .replace("</font>", cmds.fontEnd(parseNumber(matcher.group())));
            }
            else if (matcher.group().contains("<size:")) {
                data = data
                    .replace(matcher.group(), cmds.sizeStart(parseNumber(matcher.group())))
                    .replace("</size>", cmds.sizeEnd(parseNumber(matcher.group())));
            }
            else if (matcher.group().contains("<spaceline:")) {
                data = data
                    .replace(matcher.group(), cmds.lineSpacing(parseNumber(matcher.group())))
                    .replace("</spaceline>", cmds.lineSpacing(parseNumber(matcher.group())));
            }
            else if (matcher.group().contains("<skip-line:")) {
                data = data
                    .replace(matcher.group(), cmds.newLines(parseNumber(matcher.group())));
            }
            else if (matcher.group().contains("<cut:")) {
                data = data
                    .replace(matcher.group(), cmds.cut(parseNumber(matcher.group())));
            }
            else if (matcher.group().contains("<barcode-large:")) {
                data = data
                    .replace(matcher.group(), cmds.lengthPrefixed(stripAttribute(matcher.group())));
            }
            else if (matcher.group().contains("<barcode:")) {
                data = data
                    .replace(matcher.group(), cmds.barcode("", stripAttribute(matcher.group())));
            }
            else if (matcher.group().contains("<qrcode:")) {
                data = data
                    .replace(matcher.group(), cmds.qrCode(stripAttribute(matcher.group())));
            }
            else if (matcher.group().contains("<image:")) {
                String old = matcher.group();
                data = data
                    .replace(matcher.group(),
                            cmds.base64Image(old.substring("<image:".length(), old.length() -1))
                );
            }
        }

        return data.split("<add>");
    }

}
