/*
 * Main window, built from the shared server status. With no status, or when the status reports the
 * database service as not running, it shows a warning and never appears. Otherwise it lists app
 * and company details in full mode or a basic-mode line, adds the local address and port, and
 * offers one button. The button opens SyncFrame in full mode or LoginFrame otherwise.
 */
package view;

import javax.swing.JButton;

import org.json.JSONObject;

import app.system.FormatUtils;
import config.AppConfig;

public class HomeFrame extends BaseFrame {

    public HomeFrame() {
        super("Início");
    }

    @Override
    protected void buildContent() {

        if (isStatusMissing()) {
            visible = false;
            // The warning dialog is modal, so construction waits here until it is closed; the
            // frame is then disposed by the base constructor.
            showWarning("Não foi possível iniciar comunicação com o servidor");
            return;
        }

        if (getStatus().optBoolean("db_service_no_running")) {
            visible = false;
            showWarning("Banco de dados MongoDB não foi inicializado. Inicie o serviço e tente novamente.");
            return;
        }

        JButton initButton;

        if (isFullMode()) {

            initButton = createButton("Sincronizar");

            JSONObject status = getStatus();

            String companyName = status.optString("company_name");
            String app_id = status.optString("app_id");
            String app_name = status.optString("app_name");

            addLabelRow("Aplicativo: ", String.format("%s (%s)", app_name, app_id));
            addLabelRow("Empresa: ", companyName);

        } else {

            initButton = createButton("Servidor");

            addLabelRow("Modo: Básico / TEF");
        }

        // Uses the next free row: row 2 in both modes, since each branch adds two labels in full
        // mode or one in basic mode.
        addLabelRow("IP: ", String.format("%s:%d", FormatUtils.localIpOrDefault(), AppConfig.port));

        // Fixed at row 3, which leaves row 2 empty in basic mode.
        addComponent(initButton, 0, 3);

        initButton.addActionListener(event -> {
            if (!isFullMode()) {
                new LoginFrame();
                return;
            }
            new SyncFrame();
        });
    }

}
