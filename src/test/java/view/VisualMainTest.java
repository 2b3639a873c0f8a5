package view;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import main.VisualMain;
import support.Server;

/** The interface (main.VisualMain -interfaceOnly) under a display: its home window shows the server's status. */
class VisualMainTest {

    @BeforeAll
    static void start() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "sem display (CI roda sob Xvfb)");
        Server.start();
    }

    @Test
    void homeWindowShowsTheSignedInServer() throws Exception {
        VisualMain.main(new String[] {"-interfaceOnly"});
        Window home = null;
        for (int i = 0; i < 150 && home == null; i++) {
            Thread.sleep(100);
            home = Arrays.stream(Window.getWindows()).filter(window -> window instanceof HomeFrame && window.isShowing())
                    .findFirst().orElse(null);
        }
        assertNotNull(home, "janela inicial");
        List<String> labels = labels(home, new ArrayList<>());
        home.dispose();
        assertTrue(labels.contains("Aplicativo: Servidor Loja Demo (101)"), labels.toString());
        assertTrue(labels.contains("Empresa: Loja Demo"), labels.toString());
        assertTrue(labels.stream().anyMatch(label -> label.startsWith("IP: ") && label.endsWith(":12000")), labels.toString());
    }

    private static List<String> labels(Container container, List<String> texts) {
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel label) {
                texts.add(label.getText());
            } else if (component instanceof Container inner) {
                labels(inner, texts);
            }
        }
        return texts;
    }
}
