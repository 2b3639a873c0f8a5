/*
 * Base for API jobs against a tap integration whose endpoint and token come from PosIntegration
 * settings. executeRequest joins the base URL with a relative source, sends the token header and
 * returns the status code and body as a string map. It turns any failure into an
 * IntegrationException that names the alias. settings must be set, through setSettings or the
 * "tap_settings" JSON field, before getSource, getAlias or buildHeaders run, since they
 * dereference it without a null check.
 */
package core.integration3.tap;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.beerpass.net.PosIntegration;
import core.integration3.IntegrationException;
import core.jobs.BaseJob;
import core.jobs.api.ApiJob;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TapApiJob<T> extends ApiJob implements BaseJob<T> {

    protected final static Logger logger2 = LoggerFactory.getLogger("tapJob");

    @SerializedName("alias")
    private String alias;

    @SerializedName("tap_settings")
    public PosIntegration settings;

    public TapApiJob(String source, String method, Integer... expectedResponseCodes) {
        super(source, method, expectedResponseCodes);
    }

    @Override
    public String getSource() {
        return this.settings.getSource();
    }

    public T setSettings(PosIntegration settings) {
        this.settings = settings;
        return (T) this;
    }

    public String getAlias() {
        // Falls back to the settings source when the alias is empty.
        return FormatUtils.isEmptyText(alias) ? this.settings.getSource() : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    protected Map<String, String> buildHeaders() {
        Map<String, String> map = new HashMap<>();
        map.put("token", this.settings.getToken());

        return map;
    }

    protected String getBaseUrl() {
        // Adds a trailing slash so relative sources append cleanly, e.g. "api" becomes "api/";
        // returns null when settings or the URL are missing.
        return FormatUtils.isNull(this.settings) || FormatUtils.isEmptyText(this.settings.getUrl()) ? null : (this.settings.getUrl().endsWith("/") ? this.settings.getUrl() : (this.settings.getUrl() + "/"));
    }

    protected Map<String, String> executeRequest(String source) throws IntegrationException {

        String response = null;
        HttpURLConnection connection = null;
        Integer statusCode = null;

        try {
            connection = openConnectionWithHeaders(this.getBaseUrl(), source, this.buildHeaders());
            statusCode = connection.getResponseCode();
            // response changes only when readAndLog returns non-null; otherwise it stays null in
            // the result.
            String __responseStatus = this.readAndLog(connection, statusCode, source);
            if (__responseStatus != null) {
                response = __responseStatus;
            }

        } catch (Exception e) {
            logger2.warn("Error integration " + this.getSource(), e);

            //resolve null statusCode
            if (FormatUtils.isNull(statusCode) && !FormatUtils.isNull(connection)) {
                try {
                    // A second failure here is ignored, and the message then omits the code.
                    statusCode = connection.getResponseCode();
                } catch (java.lang.Exception e2) {
                }
            }

            // The format has one %s for the alias; " (code)" is appended only when a status is
            // known.
            throw new IntegrationException(String.format("Erro de comunicação com a integração %s" + (FormatUtils.isNull(statusCode) ? "" : (" (" + statusCode + ")")) + ".", this.getAlias()));
        }

        Map<String, String> m = new HashMap<>();
        // Keys are "status", the code as text, and "response", the body, which may be null.
        m.put("status", FormatUtils.integerToStringOrNull(statusCode));
        m.put("response", response);

        return m;
    }
}
