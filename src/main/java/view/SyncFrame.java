/*
 * Shows a "synchronizing" label and runs the server work on a new thread started after the base
 * constructor has shown the frame. In basic mode it first authenticates with the login code and
 * PIN, which also refreshes the shared status. It then posts a partial sync request and copies
 * each progress message's text into the label. When it finishes it opens HomeFrame. On failure it
 * opens a frame that shows a warning and also replaces this one.
 */
package view;

import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;
import exceptions.ApiException;

public class SyncFrame extends BaseFrame {

    private final String loginCode;
    private final String pin;

    private JLabel statusLabel;

    public SyncFrame() {
        // Used from full mode, where runSync skips authentication and the null credentials are
        // never sent.
        this(null, null);
    }

    public SyncFrame(String loginCode, String pin) {
        super("Sincronização");
        this.loginCode = loginCode;
        this.pin = pin;
        // The fields are assigned before the thread starts, so runSync sees the credentials.
        new Thread(this::runSync).start();
    }

    @Override
    protected void buildContent() {
        getConstraints().insets = new Insets(81, 110, 81, 110);
        statusLabel = createLabel("Sincronizando...");
        addComponent(statusLabel, 0, 0);
    }

    public void runSync() {
        try {

            if (!isFullMode()) {
                authenticate();
            }

            requestSync();

            // Its constructor disposes this frame.
            new HomeFrame();

        } catch (ApiException r) {
            r.printStackTrace();
            BaseFrame frame;
            // Mode is read from the shared status: if authentication did not switch it to full
            // mode, the user goes back to the login form, otherwise to the home window.
            if (!isFullMode()) {
                frame = new LoginFrame();
            } else {
                frame = new HomeFrame();
            }
            frame.showWarning(String.format("%1s - Código: %1d", r.getMessage(), r.getCode()));
        } catch (Exception ex) {
            ex.printStackTrace();
            new HomeFrame().showWarning(ex.getMessage());
        }
    }

    private void requestSync() throws Exception {
        JSONObject params = new JSONObject();
        params.put("sync_partial", true);
        // Sends the current status merged with sync_partial. The callback returns false for a null
        // message. For any other message it schedules the label update on the event thread and
        // returns true.
        ApiClient.request("sync", "POST", JsonUtils.mergeJson(getStatus(), params), r -> {
            if (FormatUtils.isNull(r)) {
                return false;
            }
            SwingUtilities.invokeLater(() -> statusLabel.setText(r.optString("text")));
            return true;
        });
    }

    public void authenticate() throws Exception {
        JSONObject params = new JSONObject();
        params.put("login_code", loginCode);
        params.put("pin", pin);
        // Sends the current status merged with login_code and pin; the refresh below then updates
        // the shared status, which decides isFullMode from then on.
        ApiClient.request("auth", "POST", JsonUtils.mergeJson(getStatus(), params));
        // atualiza o status com dados do servidor
        refreshStatus();
    }

}
