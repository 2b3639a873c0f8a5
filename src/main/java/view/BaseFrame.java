/*
 * Base class for the fixed-size Swing windows, which lays out components on a grid and holds the
 * server status shared by every frame. The constructor disposes all open windows and takes the
 * position of the one that was active. It then calls the subclass's buildContent, packs, centres
 * or moves the frame and shows it. A subclass can set visible to false inside buildContent to have
 * the frame disposed without ever showing it. The status is a static JSON object that
 * refreshStatus replaces from a server ping and that isFullMode and isStatusMissing read.
 */
package view;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.SystemHelper;
import config.AppConfig;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.json.JSONObject;

public abstract class BaseFrame extends JFrame {

    private final JPanel contentPanel;

    /**
     * One constraints object is reused for every component, so any anchor, fill or insets a
     * subclass sets stays in force for all later additions.
     */
    private final GridBagConstraints constraints;

    private int row;

    /**
     * Static, so every frame reads and updates the same status.
     */
    private static JSONObject status;

    public BaseFrame(String title) {

        // Must run before this frame becomes visible, otherwise the new frame would be disposed
        // along with the old ones.
        Point point = captureWindowLocation();

        setTitle(FormatUtils.serverVersionLabel());

        setIconImage(SystemHelper.getAppIcon());

        setResizable(false);

        setSize(280, 280);

        setPreferredSize(getSize());

        contentPanel = createContentPanel();

        constraints = new GridBagConstraints();

        constraints.anchor = GridBagConstraints.CENTER;

        constraints.insets = new Insets(10, 5, 10, 5);

        row = 0;

        // Set before buildContent so that a subclass can clear it there.
        visible = true;

        // Runs from the superclass constructor, before any subclass field initializers or
        // constructor body, so buildContent must not depend on values the subclass sets later.
        buildContent();

        add(contentPanel);

        pack();

        setLocationRelativeTo(null);

        // A location taken from the previously active window overrides the centring, so the new
        // frame opens where the old one was.
        if (point != null) {
            setLocation(point);
        }

        setVisible(visible);

        // A frame that buildContent marked invisible is disposed right away.
        if (!visible) {
            closeFrame();
        }
    }

    protected JPanel createContentPanel() {
        return new JPanel(new GridBagLayout());
    }

    protected abstract void buildContent();

    protected JPanel getContentPanel() {
        return contentPanel;
    }

    protected void addComponent(Component component, int x, int y) {
        getConstraints().gridx = x;
        getConstraints().gridy = y;
        getContentPanel().add(component, getConstraints());
    }

    protected GridBagConstraints getConstraints() {
        return constraints;
    }

    protected JButton createButton(String text) {
        JButton button = new JButton(text);
        button.setPreferredSize(new Dimension(120, 35));
        button.setFocusPainted(false);
        return button;
    }

    protected JLabel createLabel(String... texts) {
        StringBuilder text = new StringBuilder();
        for (String t : texts) {
            text.append(t);
        }
        return new JLabel(text.toString());
    }

    /**
     * Places the joined texts in column 0 of the current row and moves to the next row, so
     * consecutive calls stack labels at rows 0, 1, 2.
     */
    protected void addLabelRow(String... text) {
        addComponent(createLabel(text), 0, row);
        row++;
    }

    protected JTextField createTextField() {
        JTextField field = new JTextField();
        field.setPreferredSize(new Dimension(130, 26));
        return field;
    }

    protected boolean visible;

    /**
     * Disposes every window of the application. Only the position of the window that was active is
     * kept; if none was active the result is null and the frame stays centred.
     */
    protected Point captureWindowLocation() {

        Point point = null;

        for (Window window : getWindows()) {

            boolean focused = window.isActive();

            window.dispose();

            if (focused) {
                point = window.getLocation();
            }
        }

        return point;
    }

    public void closeFrame() {
        dispose();
    }

    public void showWarning(String message) {
        JOptionPane.showMessageDialog(this, message, FormatUtils.serverVersionLabel(), JOptionPane.WARNING_MESSAGE);
    }

    public void showInfo(String message) {
        JOptionPane.showMessageDialog(this, message, FormatUtils.serverVersionLabel(), JOptionPane.INFORMATION_MESSAGE);
    }

    public JSONObject getStatus() {
        if (status == null) {
            status = new JSONObject();
        }
        return status;
    }

    /**
     * True only when the status has at least one key and its mode is not "BASIC". An empty status
     * counts as basic mode.
     */
    public boolean isFullMode() {
        return !FormatUtils.isNull(getStatus()) && !getStatus().isEmpty() && !"BASIC".equals(getStatus().optString("mode"));
    }

    public boolean isStatusMissing() {
        return FormatUtils.isNull(getStatus()) || getStatus().isEmpty();
    }

    /**
     * First pings the configured server URL and parses the reply. If that yields null, it waits
     * 100 ms and retries through the other request overload. Exceptions are printed, not thrown,
     * and the shared status is replaced only by a non-null result, so a failed refresh keeps the
     * old status.
     */
    public void refreshStatus() {
        JSONObject params = new JSONObject().put("internal", true);
        JSONObject newStatus = null;
        try {
            newStatus = FormatUtils.parseOrgJsonObject(ApiClient.request(AppConfig.SERVER_URL, "ping", "GET", params));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (FormatUtils.isNull(newStatus)) {
            try {
                // nova tentativa após uma breve pausa
                FormatUtils.sleepMillis(100L);
                newStatus = ApiClient.request("ping", "GET", params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (!FormatUtils.isNull(newStatus)) {
            status = newStatus;
        }
    }

}
