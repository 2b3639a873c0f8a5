/*
 * Starts the user interface unless the app runs headless. On Windows it installs a tray icon whose
 * click opens the windows, and on other systems it opens them right away. Opening means showing
 * the splash frame, then refreshing the server status on a background thread and opening
 * HomeFrame, which disposes the splash.
 */
package view;

import app.system.FormatUtils;
import app.system.SystemHelper;
import config.AppConfig;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class TrayManager {

    public TrayManager() {

        if (AppConfig.headless) {
            return;
        }

        if (SystemHelper.isWindows()) {
            installTrayIcon();
        } else {
            activateWindow();
        }

    }

    private void installTrayIcon() {
        try {

            final SystemTray systemTray = SystemTray.getSystemTray();

            Dimension trayIconSize = systemTray.getTrayIconSize();

            // Scales the app icon to the size the tray reports for its icons.
            final Image image = SystemHelper.scaledIcon((int) trayIconSize.getWidth(), (int) trayIconSize.getHeight());

            final TrayIcon trayIcon = new TrayIcon(image, FormatUtils.serverVersionLabel());
            trayIcon.setImageAutoSize(true);
            trayIcon.addMouseListener(new MouseListener() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    activateWindow();
                }

                @Override
                public void mousePressed(MouseEvent e) {
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                }

                @Override
                public void mouseExited(MouseEvent e) {
                }
            });

            systemTray.add(trayIcon);

            // Removes the icon when the JVM shuts down.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> systemTray.remove(trayIcon)));

        } catch (AWTException e) {
            e.printStackTrace();
        }

    }

    private synchronized void activateWindow() {
        launchApplication();
    }


    /**
     * Static so that other code can open the windows without a tray; it returns at once when
     * headless.
     */
    public static void launchApplication() {

        if (AppConfig.headless) {
            return;
        }

        SplashFrame frame = new SplashFrame();

        // Runs the status request off the event thread so the spinner keeps animating while
        // waiting.
        new Thread(() -> {
            frame.refreshStatus();
            new HomeFrame();
        }).start();

    }

}
