/*
 * Binds a terminal model, looked up by name, to the driver that TerminalModel creates for it, and
 * forwards prompt and close to that driver. A name that matches no constant yields a null model,
 * and createDriver then throws NullPointerException from its switch.
 */
package torsario;

public class TerminalClient {

    private final TerminalDriver driver;
    private final TerminalModel model;

    public TerminalClient(String modelName) {
        this.model = TerminalModel.fromName(modelName);
        this.driver = TerminalModel.createDriver(this.model);
    }

    public TerminalModel getModel() {
        return model;
    }

    public String getModelName() {
        return model != null ? model.name() : null;
    }

    public void prompt(
            String host,
            int port,
            String timeoutText,
            TerminalDriver.Responder r
    ) throws Exception {
        driver.prompt(host, port, timeoutText, r);
    }

    public void close() throws Exception {
        driver.close();
    }

}
