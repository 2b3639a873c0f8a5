/*
 * Keeps the list of permitted comandas in an XML file at a fixed path, with one <Comanda> element
 * per line inside <Comandas>. Every change reads the whole file through extractComanda, edits the
 * text as plain strings instead of parsing XML, and rewrites the file in full. open must create
 * the file before add, remove or replaceAll2, because each of them reads it first.
 */
package telviza.xmlfile;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Scanner;
import telviza.TurnstileDriver;
import telviza.TurnstilePaths;

public class XmlFileDriver implements TurnstileDriver {

    private final static Path COMANDA_FILE = Paths.get(TurnstilePaths.TEST_FILE_PATH);

    /**
     * Returns the file with every line trimmed, and each other line containing <Comanda>
     * re-indented by two spaces. The line exactly equal to comanda is appended to foundComanda
     * without indent. A null comanda only normalizes the text and never touches foundComanda, so
     * that may be null.
     */
    private static synchronized String extractComanda(String comanda, StringBuilder foundComanda) throws IOException {
        StringBuilder newFileContent = new StringBuilder();
        try ( Scanner scanner = new Scanner(new FileReader(COMANDA_FILE.toFile()))) {
            String line;
            String trimmedLine;
            // nextLine never returns null, so hasNextLine alone ends the loop.
            while (scanner.hasNextLine() && (line = scanner.nextLine()) != null) {
                trimmedLine = line.trim();
                // Matching uses the whole trimmed line, so an entry sharing a line with other tags
                // is not found.
                if (comanda != null && comanda.equals(trimmedLine)) {
                    foundComanda.append(trimmedLine);
                } else if (trimmedLine.contains("<Comanda>")) {
                    trimmedLine = "  " + trimmedLine;
                }
                newFileContent.append(trimmedLine).append('\n');
            }
        }
        return newFileContent.toString();
    }

    @Override
    public boolean isReady() {
        return Files.exists(COMANDA_FILE);
    }

    @Override
    synchronized public void open(String host, Integer port) throws IOException {

        // An existing file is left as it is, so open never clears stored comandas.
        if (Files.notExists(COMANDA_FILE)) {
            writeFile("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<Comandas>\n"
                    + "</Comandas>");
        }
    }

    @Override
    synchronized public void remove(String comanda) throws IOException {
        comanda = "<Comanda>" + comanda + "</Comanda>";
        StringBuilder foundComanda = new StringBuilder();
        String newFileContent = extractComanda(comanda, foundComanda);
        // If the comanda is absent, the file is not rewritten.
        if (foundComanda.toString().isEmpty()) {
            return;
        }
        // The matched line was kept without indent in newFileContent, so its text plus the newline
        // removes exactly that line.
        newFileContent = newFileContent.replace(foundComanda + "\n", "");
        writeFile(newFileContent);
    }

    @Override
    synchronized public void add(String comanda) throws IOException {
        comanda = "<Comanda>" + comanda + "</Comanda>";
        StringBuilder foundComanda = new StringBuilder();
        String newFileContent = extractComanda(comanda, foundComanda);
        if (!foundComanda.toString().isEmpty()) {
            return;
        }
        // New entries go just before the last closing tag with the same two-space indent. Without
        // </Comandas>, lastIndexOf gives -1 and substring throws before anything is written.
        int lastBracket = newFileContent.lastIndexOf("</Comandas>");
        newFileContent = newFileContent.substring(0, lastBracket) + "  " + comanda + "\n"
                + newFileContent.substring(lastBracket);
        writeFile(newFileContent);
    }

    @Override
    synchronized public void replaceAll2(List<String> permitidas) throws Exception {
        // Old entries are dropped. Only the header up to and including <Comandas> (10 chars) and
        // everything from </Comandas> onward surround the new list, so an empty list leaves an
        // empty element.
        String out = extractComanda(null, null);
        StringBuilder writer = new StringBuilder(out.substring(0, out.indexOf("<Comandas>") + 10)).append("\n");
        permitidas.forEach(c -> {
            writer.append("  ").append("<Comanda>").append(c).append("</Comanda>").append("\n");
        });
        writer.append(out.substring(out.indexOf("</Comandas>")));
        writeFile(writer.toString());
    }

    synchronized private void writeFile(String newFileContent) throws IOException {
        try ( FileWriter fileWriter = new FileWriter(COMANDA_FILE.toFile())) {
            fileWriter.write(newFileContent);
        }
    }
}
