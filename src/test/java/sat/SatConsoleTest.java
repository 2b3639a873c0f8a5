package sat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Runs the console as the README does (java ... Main, with the stand-in SAT library), typing on its input. */
class SatConsoleTest {

    private static final String MENU_END = "11 - MFE";
    private static final String REPLY = "\\d+\\|08000\\|SAT em operacao\\|\\|";

    private Process main;
    private BufferedReader out;
    private Writer in;

    private void start() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        main = new ProcessBuilder(java, "-Djna.library.path=target/native", "-cp", "target/classes:target/lib/*", "Main")
                .redirectErrorStream(true).start();
        out = new BufferedReader(new InputStreamReader(main.getInputStream(), StandardCharsets.UTF_8));
        in = new OutputStreamWriter(main.getOutputStream(), StandardCharsets.UTF_8);
        readUntil(MENU_END);
    }

    private void type(String choice) throws Exception {
        in.write(choice + "\n");
        in.flush();
    }

    /** Reads the output up to a line matching the pattern. */
    private void readUntil(String pattern) throws Exception {
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            if (line.matches(pattern)) {
                return;
            }
        }
        throw new AssertionError("no line matching " + pattern);
    }

    @Test
    void printsTheReplyOfTheChosenVendorsSat() {
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            start();
            type("5");
            readUntil("fabricante ELGIN");
            readUntil(REPLY);
            assertEquals(0, main.waitFor());
        });
    }

    @Test
    void asksAgainAfterAnInvalidChoice() {
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            start();
            type("x");
            readUntil("Fabricante invalido");
            readUntil(MENU_END);
            type("1");
            readUntil("fabricante BEMATECH");
            readUntil(REPLY);
            assertEquals(0, main.waitFor());
        });
    }
}
