/*
 * Runs the tray interface as its own operating-system process. The server calls
 * startInterfaceProcess to relaunch the same jar with -interfaceOnly, and that child reaches main
 * here, which reapplies the flags, enforces a single instance on Windows and builds the tray.
 */
package main;

import config.AppConfig;

import app.system.FormatUtils;
import app.system.SystemHelper;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import view.MutexWindows;
import view.TrayManager;

public class VisualMain {
    private static final Logger log = LoggerFactory.getLogger("visual-main");

    public static void startInterfaceProcess(String[] args) {
        if (AppConfig.headless || AppConfig.serviceMode) {
            return;
        }
        try {
            List<String> args2 = new ArrayList<>();
            // The child reuses this JVM's input arguments and every original argument, then
            // appends -interfaceOnly so that CPServerMain.main diverts it to the interface.
            args2.add(".\\jre\\bin\\javaw");
            args2.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            args2.add("-jar");
            args2.add("CPServer.jar");
            args2.addAll(Arrays.asList(args));
            args2.add("-interfaceOnly");
            log.info("TO START INTERFACE {}", String.join(" ", args2));
            Process p = new ProcessBuilder(args2.toArray(new String[0])).start();
            // Destroys the child when this JVM shuts down, including through System.exit.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    public static void main(String[] args) {
        // The flags are parsed again because this runs in a separate process with its own
        // AppConfig.
        CPServerMain.applyArguments(args);
        log.warn("START INTERFACE");
        try {
            checkMutex();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return;
        }
        SystemHelper.applyUiTheme();
        javax.swing.SwingUtilities.invokeLater(() -> {
            // Unlike the server, a version mismatch here only shows the error, and the tray is
            // still created afterwards.
            if (!"17.0.14 - Eclipse Adoptium (x86)".equals(SystemHelper.describeJava()) && !AppConfig.skipVersionCheck) {
                showJavaVersionError();
            }
            new TrayManager();
        });
    }

    private static void showJavaVersionError() {
        String msg = "Versão do Java incompatível com o Servidor. Por favor, reinstale o Servidor ou rode com o comando \"jre\\bin\\java -jar CPServer.jar\" para continuar.";
        log.error(msg);
        if (AppConfig.serviceMode || AppConfig.headless) {
            return;
        }
        // A read-only, transparent, word-wrapped text area of 3 rows by 72 columns lets the long
        // message wrap inside the dialog.
        JTextArea t = new JTextArea(null, msg, 3, 72);
        t.setEditable(false);
        t.setWrapStyleWord(true);
        t.setLineWrap(true);
        t.setOpaque(false);
        t.setFocusable(true);
        JOptionPane.showMessageDialog(null, t, FormatUtils.serverVersionLabel() + ": Erro de Versão Java", JOptionPane.ERROR_MESSAGE);
    }

    private static void checkMutex() throws Exception {
        if (SystemHelper.isWindows()) {
            MutexWindows.ensureSingleInstance();
        }
    }
}
