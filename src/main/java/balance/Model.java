/*
 * Supported scale models, all tied to ELGIN_BALANCE. fromLabel matches labels ignoring case and
 * returns null for null or unknown labels.
 */
package balance;

public enum Model {
    DP_3005(Manufacturer.ELGIN_BALANCE, "DP-3005"),
    SA_110(Manufacturer.ELGIN_BALANCE, "SA-110"),
    DPSC(Manufacturer.ELGIN_BALANCE, "DPSC"),
    DP30CK(Manufacturer.ELGIN_BALANCE, "DP30CK");

    public final String label;
    public final Manufacturer manufacturer;

    Model(Manufacturer manufacturer, String label) {
        this.manufacturer = manufacturer;
        this.label = label;
    }

    /**
     * For example "dp-3005" gives DP_3005. It does not check that the model's manufacturer matches
     * any configured manufacturer.
     */
    public static Model fromLabel(String label) {
        if (label == null) {
            return null;
        }

        for (Model model : values()) {
            if (model.getLabel().equalsIgnoreCase(label)) {
                return model;
            }
        }

        return null;
    }

    public String getLabel() {
        return label;
    }

    public Manufacturer getManufacturer() {
        return manufacturer;
    }
}
