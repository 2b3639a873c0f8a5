package core.enums;

/**
 * Versões do leiaute do CF-e SAT (versaoDadosEnt); o cadastro do SAT grava a versão em layout_version.
 */
public enum LayoutVersion {
    LAYOUT_007("0.07"),
    LAYOUT_008("0.08"),
    LAYOUT_009("0.09");

    private final String version;

    LayoutVersion(String version) {
        this.version = version;
    }

    public String getCode() {
        return version;
    }

    public String getVersion() {
        return version;
    }
}
