/*
 * Holds one scale's connection settings (port, label, serial line parameters, manufacturer, model,
 * connection type, active flag) and the driver chosen for it. connect(manufacturerName,
 * connectionTypeName) resolves both names and asks BalanceFactory for an IBalance, which it stores
 * in the protected driver field that subclasses such as RetryingBalance then use, so it has to run
 * before any driver call. The string setters resolve names through the enums' lookup methods, and
 * the Integer setters turn null into defaults. listAvailable builds a separate serial driver for
 * each manufacturer that supports direct mode and gathers the configurations each one reports.
 */
package balance;

import java.util.ArrayList;
import java.util.List;

public class BalanceConfig {

    /**
     * Null until connect succeeds; RetryingBalance calls it directly, so any use before connect
     * throws a NullPointerException.
     */
    protected IBalance driver;
    private Manufacturer manufacturer;
    private Model model;
    private ConnectionType connectionType;
    private String port;
    private String label;
    private int baudRate;
    private int parity;
    private int dataBits;
    private boolean active;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getBaudRate() {
        return baudRate;
    }

    /**
     * A null argument is stored as 2400, so the int field never has to unbox null.
     */
    public void setBaudRate(Integer baudRate) {
        if (baudRate == null) {
            baudRate = 2400;
        }
        this.baudRate = baudRate;
    }

    public int getParity() {
        return parity;
    }

    /**
     * A null argument is stored as parity 0.
     */
    public void setParity(Integer parity) {
        if (parity == null) {
            parity = 0;
        }
        this.parity = parity;
    }

    public int getDataBits() {
        return this.dataBits;
    }

    /**
     * A null argument is stored as 8 data bits.
     */
    public void setDataBits(Integer dataBits) {
        if (dataBits == null) {
            dataBits = 8;
        }
        this.dataBits = dataBits;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Manufacturer getManufacturer() {
        return this.manufacturer;
    }

    /**
     * Matching ignores case, and an unknown name stores null rather than failing; for example
     * "elgin-balanca" gives ELGIN_BALANCE and "xyz" gives null.
     */
    public void setManufacturerName(String manufacturerName) {
        this.manufacturer = Manufacturer.fromDisplayName(manufacturerName);
    }

    public void setManufacturer(Manufacturer manufacturer) {
        this.manufacturer = manufacturer;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public void setModelName(String modelName) throws Exception {
        // Null clears the model. Otherwise the label is matched ignoring case, and any exception
        // from the lookup is rethrown with a message that names the model.
        if (modelName == null) {
            this.model = null;
            return;
        }

        try {
            this.model = Model.fromLabel(modelName);
        } catch (Exception ex) {
            throw new Exception("Modelo " + modelName + " não compatível.");
        }
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionTypeName(String connectionTypeName) {
        // The name is upper-cased before matching, so "serial" gives SERIAL; an unknown name
        // stores null.
        this.connectionType = ConnectionType.fromName(connectionTypeName);
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void connect(String manufacturerName, String connectionTypeName) throws Exception {
        if (manufacturerName == null) {
            throw new Exception("Fabricante da balança não pode ser nulo.");
        }

        // An unknown manufacturer name makes fromDisplayName return null, and the factory's switch
        // on that null throws a NullPointerException. That ends in the same "não compatível"
        // exception, and driver keeps its previous value.
        try {
            Manufacturer manufacturer = Manufacturer.fromDisplayName(manufacturerName);
            // A null or unrecognised connection type name gives null, which the factory handles
            // like DLL by returning a native driver.
            driver = BalanceFactory.create(manufacturer, ConnectionType.fromName(connectionTypeName));
        } catch (Exception ex) {
            throw new Exception("Fabricante " + manufacturerName + " não compatível.");
        }
    }

    /**
     * Among the shown constants only TOLEDO has supportsDirect set, so only its serial driver is
     * asked for list(). A failure for one manufacturer is printed and skipped, and the result is
     * an empty list rather than null when nothing is found. The driver field is not touched.
     */
    public List<BalanceConfig> listAvailable() {
        List<BalanceConfig> list = new ArrayList<>();

        try {
            for (Manufacturer manufacturer : Manufacturer.values()) {
                if (!manufacturer.supportsDirect()) {
                    continue;
                }

                try {
                    list.addAll(BalanceFactory.create(manufacturer, ConnectionType.SERIAL).list());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return list;
    }

}
