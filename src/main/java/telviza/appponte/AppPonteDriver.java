/*
 * Signals the turnstile by writing one small XML data packet per comanda into a fixed directory.
 * Each packet holds the comanda and a single-letter event code. add and replaceAll2 write
 * EVENT_EXIT and remove writes EVENT_ENTRY. Nothing is read back, and replaceAll2 only writes a
 * file for each listed comanda without deleting earlier ones.
 */
package telviza.appponte;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import telviza.TurnstileDriver;

public class AppPonteDriver implements TurnstileDriver {

    private static final String EVENT_EXIT = "L";
    private static final String EVENT_ENTRY = "C";
    private static final String EVENT_BLOCKED = "B";
    private static final String EVENT_PASS = "P";

    @Override
    synchronized public void remove(String comanda) throws IOException {

        writeFiles(Collections.singletonList(comanda), EVENT_ENTRY);
    }

    @Override
    synchronized public void add(String comanda) throws IOException {

        writeFiles(Collections.singletonList(comanda), EVENT_EXIT);
    }

    @Override
    synchronized public void replaceAll2(List<String> c) throws Exception {

        writeFiles(c, EVENT_EXIT);
    }

    /**
     * A null or empty list writes nothing. Each file is named after its comanda and is overwritten
     * if it already exists.
     */
    synchronized private void writeFiles(List<String> comandas, String event) throws IOException {

        if (comandas == null || comandas.isEmpty()) {
            return;
        }
        Path baseDir = Paths.get("c:\\CatracaAppPonte").toAbsolutePath().normalize();
        for (String comanda : comandas) {
            // The normalize-then-prefix check rejects any comanda whose file would land outside
            // the base directory. For example, "../x" becomes c:\x.xml and throws. Files written
            // earlier in the loop stay written.
            Path path = baseDir.resolve(comanda + ".xml").normalize();
            if (!path.startsWith(baseDir) || path.equals(baseDir)) {
                throw new IOException("Comanda inválida: " + comanda);
            }
            try ( FileWriter fileWriter = new FileWriter(path.toFile())) {
                // WIDTH carries the comanda length in chars, so "123" gives WIDTH="3".
                fileWriter.write(""
                        + "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>"
                        + "    <DATAPACKET Version=\"2.0\">"
                        + "<METADATA><FIELDS>"
                        + "    <FIELD attrname=\"ID_COMANDA\" fieldtype=\"string\" WIDTH=\"" + comanda.length() + "\" />"
                        + "    <FIELD attrname=\"EVENTO\" fieldtype=\"string\" WIDTH=\"1\" />"
                        + "</FIELDS><PARAMS /></METADATA>"
                        + "    <ROWDATA>"
                        + "        <ROW RowState=\"4\" ID_COMANDA=\"" + comanda + "\" EVENTO=\"" + event + "\" />"
                        + "    </ROWDATA>"
                        + "</DATAPACKET>");
            }
        }
    }
}
