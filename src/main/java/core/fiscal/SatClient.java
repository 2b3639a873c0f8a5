package core.fiscal;

import app.system.ApiClient;
import app.system.FormatUtils;
import com.google.gson.JsonObject;
import core.beerpass.net.Company;
import core.data.mongo.AppSessionDao;
import core.data.mongo.InvoiceSettingsRepository;
import core.enums.BrazilianState;
import core.request.TerminalCommand;
import core.request.TerminalDevice;
import org.json.JSONObject;
import sat.SatDevice;
import sat.SatManufacturer;
import sat.SatModel;

/**
 * Client responsible for handling SAT fiscal operations such as sale, cancel, activate, consult, and other device-specific actions.
 * provides methods for sending SAT commands to the device directly or through another host and returns the response as JsonObject.
 */
public class SatClient {

    /**
     * sends a SAT sale command
     *
     * @param host    the SAT/POS host
     * @param command Terminal configuration command
     * @return response JsonObject
     */
    public JsonObject sale(String host, TerminalCommand command) {
        // The lambda reads the activation code and data only when it runs on the local device.
        // When the call is forwarded, the whole command is serialized instead.
        SatCommand sender = client -> client.sale(
                command.getConfigSat().getActivationCode(), command.getAsciiData()
        );

        // The HTTP method is used only when the call is forwarded to another host.
        return sendCommand(host, command, "POST", sender);
    }

    /**
     * sends a SAT cancel command
     *
     * @param host    the SAT/POS host
     * @param command Terminal configuration command
     * @return response JsonObject
     */
    public JsonObject cancel(String host, TerminalCommand command) {
        SatCommand sender = client -> client.cancelSale(
                command.getConfigSat().getActivationCode(),
                command.getCommandKey(),
                command.getAsciiData()
        );

        return sendCommand(host, command, "DELETE", sender);
    }

    /**
     * activates the SAT device using the configured activation code and the company document and state
     *
     * @param host    the SAT/POS host
     * @param command Terminal configuration command
     * @return response JsonObject
     */
    public JsonObject activate(String host, TerminalCommand command) {
        // These lookups run before sendCommand's try block. Any exception here reaches the caller
        // instead of turning into a null response.
        Company company = new AppSessionDao().getSettingsGroup();
        String state = company.getAddress().getState();
        // The state code is looked up inside the lambda, so it is resolved only for local
        // execution. A failure there is caught by sendCommand and returns null.
        SatCommand sender = client -> client.configureLan(
                command.getConfigSat().getActivationCode(),
                1,
                company.getConfig().getDocument(),
                BrazilianState.fromName(state).getCode()
        );

        return sendCommand(host, command, "PUT", sender);
    }

    /**
     * queries the SAT device information
     *
     * @param host    the SAT/POS host
     * @param command Terminal configuration command
     * @return response JsonObject
     */
    public JsonObject consult(String host, TerminalCommand command) {
        SatCommand sender = client -> client.queryInfo();

        return sendCommand(host, command, "PUT", sender);
    }

    /**
     * queries the operational status of the SAT device
     *
     * @param host    the SAT/POS host
     * @param command Terminal configuration command
     * @return response JsonObject
     */
    public JsonObject consultStatus(String host, TerminalCommand command) {
        SatCommand sender = client -> client.queryOperationalStatus(
                command.getConfigSat().getActivationCode()
        );

        return sendCommand(host, command, "PUT", sender);
    }

    /**
     * associates the SAT device signature using the developer and company documents
     *
     * @param host    the SAT/POS host
     * @param command Terminal configuration command
     * @return response JsonObject
     */
    public JsonObject associate(String host, TerminalCommand command) {
        // Both documents are read even when the call is forwarded, and they are joined with no
        // separator. For example, developer "111" and company "222" give "111222".
        String prefix = new InvoiceSettingsRepository().findSettings().getDeveloper().getDocument();
        String suffix = new AppSessionDao().getSettingsGroup().getConfig().getDocument();
        SatCommand sender = client -> client.associateSignature(
                command.getConfigSat().getActivationCode(),
                prefix + suffix,
                command.getConfigSat().getSignature()
        );

        return sendCommand(host, command, "PUT", sender);
    }

    /**
     * updates the SAT device
     *
     * @param host    the SAT/POS host
     * @param command Terminal configuration command
     * @return response JsonObject
     */
    public JsonObject update(String host, TerminalCommand command) {
        SatCommand sender = client -> client.activate(
                command.getConfigSat().getActivationCode()
        );

        return sendCommand(host, command, "PUT", sender);
    }

    /**
     * retrieves logs from the SAT device
     *
     * @param host    the SAT/POS host
     * @param command Terminal configuration command
     * @return response JsonObject
     */
    public JsonObject logs(String host, TerminalCommand command) {
        SatCommand sender = client -> client.getLog(
                command.getConfigSat().getActivationCode()
        );

        return sendCommand(host, command, "PUT", sender);
    }

    /**
     * blocks the SAT device
     *
     * @param host    the SAT/POS host
     * @param command Terminal configuration command
     * @return response JsonObject
     */
    public JsonObject block(String host, TerminalCommand command) {
        SatCommand sender = client -> client.queryLastSale(
                command.getConfigSat().getActivationCode()
        );

        return sendCommand(host, command, "PUT", sender);
    }

    /**
     * unlocks the SAT device
     *
     * @param host    the SAT/POS host
     * @param command Terminal configuration command
     * @return response JsonObject
     */
    public JsonObject unlock(String host, TerminalCommand command) {
        SatCommand sender = client -> client.queryCfeInfo(
                command.getConfigSat().getActivationCode()
        );

        return sendCommand(host, command, "PUT", sender);
    }

    /**
     * performs an end-to-end test of the SAT device using a sample CFe XML
     *
     * @param host    the SAT/POS host
     * @param command Terminal configuration command
     * @return response JsonObject
     */
    public JsonObject endToEnd(String host, TerminalCommand command) {
        // This is a fixed sample document. Nothing from the command is inserted into it.
        String xml = "<CFe>" +
                "<infCFe versaoDadosEnt=\"0.02\">" +
                "<ide>" +
                "<CNPJ>12345678909123</CNPJ>" +
                "<signAC>IGRvIEJyYXNpbCAtIFJGQjEaMBgGA1UECxQRUkZCIGUtU2Vydmlkb3IgQTExMDAu=</signAC>" +
                "<numeroCaixa></numeroCaixa>" +
                "</ide>" +
                "<emit>" +
                "<CNPJ>11111111111111</CNPJ>" +
                "<IE>111111111111</IE>" +
                "<IM>123123</IM>" +
                "<cRegTribISSQN>1</cRegTribISSQN>" +
                "<indRatISSQN>N</indRatISSQN>" +
                "</emit><dest></dest>" +
                "<det nItem=\"1\">" +
                "<prod>" +
                "<cProd>01</cProd>" +
                "<xProd>Mega Alcool 92,8</xProd>" +
                "<CFOP>0001</CFOP>" +
                "<uCom>un</uCom>" +
                "<qCom>1.0000</qCom>" +
                "<vUnCom>2.1</vUnCom>" +
                "<indRegra>A</indRegra>" +
                "</prod>" +
                "<imposto>" +
                "<ICMS>" +
                "<ICMS00>" +
                "<Orig>0</Orig>" +
                "<CST>00</CST>" +
                "<pICMS>5.00</pICMS>" +
                "</ICMS00>" +
                "</ICMS>" +
                "<PIS>" +
                "<PISAliq>" +
                "<CST>01</CST>" +
                "<vBC>1.10</vBC>" +
                "<pPIS>1.0000</pPIS>" +
                "</PISAliq>" +
                "</PIS>" +
                "<PISST>" +
                "<vBC>1.00</vBC>" +
                "<pPIS>1.0000</pPIS>" +
                "</PISST>" +
                "<COFINS>" +
                "<COFINSAliq>" +
                "<CST>01</CST>" +
                "<vBC>1.00</vBC>" +
                "<pCOFINS>1.0000</pCOFINS>" +
                "</COFINSAliq>" +
                "</COFINS>" +
                "</imposto>" +
                "</det>" +
                "<pgto><MP><cMP>01</cMP><vMP>33.00</vMP></MP></pgto>" +
                "<total></total>" +
                "</infCFe>" +
                "</CFe>";

        SatCommand sender = client -> client.cancelLastSale(
                command.getConfigSat().getActivationCode(), xml
        );

        return sendCommand(host, command, "PUT", sender);
    }

    /**
     * runs the command on the local SAT device, or forwards it to another host when one is resolved
     *
     * @param host    the SAT/POS host
     * @param command Terminal configuration command
     * @param method  HTTP method to be used for external service calls
     * @param sender  command to be executed on the SAT device
     * @return response JsonObject
     */
    private JsonObject sendCommand(String host, TerminalCommand command, String method, SatCommand sender) {
        // Every failure, including unknown enum names, is printed and turned into a null response.
        // Callers must handle null.
        try {
            TerminalDevice device = command.getConfigSat();
            // SatManufacturer.valueOf throws on a name it does not know, and the outer catch turns
            // that into null. A missing manufacturer stays null.
            SatManufacturer manufacturer = device.getManufacturer() == null ? null : SatManufacturer.valueOf(device.getManufacturer());
            // Failures while reading the session are only printed, so the configured manufacturer
            // stays in effect. The count is checked first so the settings group is read only when
            // at least one session record exists.
            try {
                // the company address may force the MFE manufacturer
                if (new AppSessionDao().count() > 0 && new AppSessionDao().getSettingsGroup().getAddress().isCeara()) {
                    manufacturer = SatManufacturer.MFE;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A non-null result means the call is forwarded to that host. Null means the command
            // runs on the local device.
            host = FormatUtils.resolveHost(command.getConfigSat().getIp(), host);
            if (host != null) {
                // The manufacturer, which may have been switched to MFE, is written back into the
                // caller's device before serializing. This way the remote host sees the override.
                device.setManufacturer(manufacturer == null ? null : manufacturer.name());
                return FormatUtils.parseJsonObject(ApiClient.request(host, "execute-sat", method, new JSONObject(command.toJson4())));
            } else {
                // The model is resolved only for local execution. An unknown model name gives a
                // null response.
                SatModel model = device.getModel() == null ? null : SatModel.valueOf(device.getModel());
                return sender.send(new SatDevice(manufacturer, model));
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Executes a SAT command based on the parsed command type.
     *
     * @param host    the SAT/POS host
     * @param command Terminal configuration command
     * @return response JsonObject
     */
    public JsonObject execute(String host, TerminalCommand command) {
        // Commands that are not listed return null, just as a failed call does. A null parsed
        // command makes the switch throw NullPointerException, and it is not caught here.
        return switch (command.getParsedCommand()) {
            case SALE -> sale(host, command);
            case CANCEL -> cancel(host, command);
            case ACTIVE -> activate(host, command);
            case CONSULT -> consult(host, command);
            case CONSULT_STATUS -> consultStatus(host, command);
            case ASSOCIATE -> associate(host, command);
            case UPDATE -> update(host, command);
            case LOGS -> logs(host, command);
            case BLOCK -> block(host, command);
            case UNLOCK -> unlock(host, command);
            case TEST_END_TO_END -> endToEnd(host, command);
            default -> null;
        };
    }

    /**
     * This is a deferred device call, so command-specific arguments are read only when the command
     * runs locally.
     */
    private interface SatCommand {
        JsonObject send(SatDevice device);
    }

}
