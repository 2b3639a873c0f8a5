/*
 * Holds connection settings read from JSON. isValid requires a non-empty document, capture point,
 * server and port, while gateway, otp and company id may be absent.
 */
package core.config.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class ConnectionConfig implements JsonModel<ConnectionConfig> {

    @SerializedName("gateway")
    private String gateway;

    @SerializedName("otp")
    private String otp;

    @SerializedName("document")
    private String document;

    @SerializedName("company_id")
    private String companyId;

    @SerializedName("capture_point")
    private String capturePoint;

    @SerializedName("server")
    private String server;

    /**
     * The port is kept and validated as text only, and nothing here checks that it is numeric.
     */
    @SerializedName("port")
    private String port;

    public ConnectionConfig() {
    }

    public String getDocument() {
        return document;
    }

    public String getOtp() {
        return otp;
    }

    /**
     * This is the only setter, so otp is the one field that can be replaced after the object is
     * built.
     */
    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCapturePoint() {
        return capturePoint;
    }

    public String getServer() {
        return server;
    }

    /**
     * Returns null when no gateway is set. toUpperCase uses the default locale, so a gateway of
     * "tef" yields "TEF".
     */
    public String getGatewayUpper() {
        return gateway == null ? null : gateway.toUpperCase();
    }

    public String getPort() {
        return port;
    }

    @Override
    public boolean isValid() {
        boolean result = true;

        if (getDocument() == null || getDocument().isEmpty())
            return false;

        if (getCapturePoint() == null || getCapturePoint().isEmpty())
            return false;

        if (getServer() == null || getServer().isEmpty())
            return false;

        if (getPort() == null || getPort().isEmpty())
            return false;

        return result;
    }

}
