/*
 * Shared HTTP plumbing for jobs that call the remote API. Subclasses set a route, method and
 * accepted status codes, open a connection with openConnection or openConnectionWithHeaders, then
 * read the body with readResponse, readAndLog or readEncodedAndLog. Each connection opened here
 * adds its status code to the statuses list. logExchange checks the code against the expected
 * list, reports unexpected ones through the logger and, for reportable jobs, a queued log job, and
 * stores a transfer record for every exchange. Route, method and tracking are mutable, so helpers
 * such as fetchTracked change how the same instance behaves on later calls.
 */
package core.jobs.api;

import config.AppConfig;

import com.bugsnag.logback.BugsnagMarker;
import com.google.gson.annotations.SerializedName;

import core.data.mongo.LogDao;
import core.queue.model.QueueJob;
import core.model2.JobLog;
import core.model2.TransferRecord;
import core.queue.JobSubmitter;

import exceptions.ApiException;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Its getJobData, setPayload, getStatuses, isReported and setReportable match the BaseJob defaults
 * by signature, so a subclass that also implements BaseJob uses these class versions instead of
 * the interface's no-op ones.
 */
public class ApiJob {

    protected static final Logger logger = LoggerFactory.getLogger("apiJob");

    @SerializedName("route")
    private String route;

    @SerializedName("job")
    private String jobData;

    @SerializedName("method")
    private String method;

    /**
     * Codes that logExchange and the subclasses' run methods treat as success; built from the
     * constructor varargs, so a job created with 200, 201, 204 accepts exactly those three.
     */
    @SerializedName("expectedStatus")
    private List<Integer> expectedStatuses;

    /**
     * Codes actually received, one appended for each connection opened through this class.
     */
    @SerializedName("statuses")
    private List<Integer> statuses;

    /**
     * When set, replaces the route as the request path; see openConnection.
     */
    @SerializedName("tracking")
    private String tracking;

    /**
     * Set to true by the constructor; only stored and exposed by this class.
     */
    @SerializedName("addQueueFailure")
    private boolean queueOnFailure;

    /**
     * reportable opts logExchange into reporting failures; reported records that it did so.
     */
    private boolean reportable;
    private boolean reported;

    /**
     * Zero means unset; the getters then fall back to the AppConfig values.
     */
    private int connectTimeout;
    private int readTimeout;

    public ApiJob(String route, String method, Integer... statuses) {
        this.route = route;
        this.method = method;
        this.expectedStatuses = Arrays.asList(statuses);
        this.connectTimeout = AppConfig.connectTimeout;
        this.readTimeout = AppConfig.readTimeout;
        this.queueOnFailure = true;
    }

    public String getJobData() {
        return jobData;
    }

    public void setPayload(String payload) {
        this.jobData = payload;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public List<Integer> getExpectedStatuses() {
        return expectedStatuses;
    }

    public void setExpectedStatusArray(Integer[] expectedStatuses) {
        this.expectedStatuses = Arrays.asList(expectedStatuses);
    }

    public List<Integer> getStatuses() {
        // Creates the list when null so openConnection can always append to it.
        if (FormatUtils.isNull(statuses)) {
            statuses = new ArrayList<>();
        }
        return statuses;
    }

    public void setExpectedStatuses(List<Integer> statuses) {
        this.expectedStatuses = statuses;
    }

    public boolean isQueueOnFailure() {
        return queueOnFailure;
    }

    public void setQueueOnFailure(boolean queueOnFailure) {
        this.queueOnFailure = queueOnFailure;
    }

    public String getTracking() {
        return tracking;
    }

    public void setTracking(String tracking) {
        this.tracking = tracking;
    }

    public String getSource() {
        return "API";
    }

    public boolean isReported() {
        return this.reported;
    }

    public void setReportable(boolean reportable) {
        this.reportable = reportable;
    }

    public int getConnectTimeout() {
        // A zero timeout is replaced by the configured default and cached in the field.
        if (connectTimeout == 0) {
            connectTimeout = AppConfig.connectTimeout;
        }
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        if (readTimeout == 0) {
            readTimeout = AppConfig.readTimeout;
        }
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Writes one transfer record per exchange, whatever the status, after logging the outcome;
     * route, method, tracking and the sent body become the record entries.
     */
    public void logExchange(String url, String send, int statusCode, String receive) {
        List entries = new ArrayList<>();
        entries.add(getRoute());
        entries.add(getMethod());
        entries.add(getTracking());
        entries.add(send);

        // The external id is the "_id" of the job payload when that payload parses as JSON;
        // otherwise it stays null.
        String externalId = null;
        JSONObject jobJson = FormatUtils.parseOrgJsonObject(getJobData());
        if (!FormatUtils.isNull(jobJson)) {
            externalId = jobJson.optString("_id");
        }
        TransferRecord transferRecord = new TransferRecord(getSource(), externalId, entries, String.valueOf(statusCode), receive).stamp();
        String msg = url + " -> " + getMethod()  + ": " + statusCode;

        // Example: with expected [200], a 500 on a reportable job whose queue entry is log-locked
        // submits no JobLog, attaches a Bugsnag marker carrying the sent and received bodies, and
        // sets reported. A 429 gets neither the JobLog nor the custom marker, so it falls back to
        // the default marker.
        if (!getExpectedStatuses().contains(statusCode)) {
            Marker marker = null;
            if (this.reportable) {
                if (!FormatUtils.isEmptyText(jobData)) {
                    // jobData holds the serialized queue entry; only log-locked entries produce a
                    // JobLog describing the failed call.
                    QueueJob queueJob = (QueueJob) new QueueJob().fromJson2(jobData);
                    if (queueJob.isLogLocked()) {
                        JobLog log = new JobLog();
                        log.setJobId(queueJob.getId());
                        log.setAppCreatedVersion(queueJob.getCreatedVersion());
                        log.setEndpoint(getRoute());
                        log.setMethod(getMethod());
                        log.setStatus(statusCode);
                        log.setJobCreatedAt(queueJob.getCreatedAt());
                        log.setCommand(FormatUtils.parseOrgJsonObject(queueJob.getPayload().getData().getCommand()));
                        log.setLog(new JSONObject().put("send", send).put("response", receive));

                        // Statuses 429 and 500 are kept out of the logs queue.
                        if (429 != statusCode && 500 != statusCode) {
                            new JobSubmitter(new LockedQueueJob(log.toJson4()), "logs");
                        }
                    }
                }
                if (429 != statusCode) {
                    marker = new BugsnagMarker(report -> {
                        report.addToTab("Log event data", "data", new JSONObject(send).toString(4));
                        report.addToTab("Log event data", "log", new JSONObject(receive).toString(4));
                    });
                }
                this.reported = true;
            }
            // Non-reportable jobs, and reportable ones that got a 429, log with the default
            // marker.
            if (FormatUtils.isNull(marker)) {
                marker = LogUtils.createBugsnagMarker();
            }
            logger.error(marker, msg, new ApiException(statusCode, msg));
        } else {
            logger.info(msg);
        }
        new LogDao().save(transferRecord);
    }

    /**
     * Builds the path, sends the payload and asks for the status code, so the returned connection
     * already has its response.
     */
    public HttpURLConnection openConnection(String send) throws IOException {
        String path = getRoute();
        // A tracking value overrides the route; AppConfig.endPoint text is cut from it, leaving a
        // path relative to that endpoint.
        if (getTracking() != null) {
            path = getTracking().replace(AppConfig.endPoint, "");
        }
        // GET sends the JSON payload as a query string on the path, while other methods write it
        // as a UTF-8 body after opening; a null payload sends nothing.
        if ("GET".equals(getMethod()) && send != null) {
            path += toQueryString(send);
        }
        HttpURLConnection httpURLConnection = ApiClient.openConnection(path, getMethod(), getConnectTimeout(), getReadTimeout());
        if (!"GET".equals(getMethod()) && send != null) {
            OutputStream stream = httpURLConnection.getOutputStream();
            stream.write(send.getBytes(StandardCharsets.UTF_8));
            stream.flush();
            stream.close();
        }
        // getResponseCode sends the request and caches the code for later calls; a failure here is
        // ignored, leaving the caller's own call to meet it.
        try {
            getStatuses().add(httpURLConnection.getResponseCode());
        } catch (Exception ignored) { }
        return httpURLConnection;
    }

    /**
     * Cria uma query string codificada a partir de um json.
     */
    protected String toQueryString(String data) throws UnsupportedEncodingException {
        // Invalid JSON makes the JSONObject constructor throw JSONException before ApiClient is
        // reached.
        return ApiClient.toQueryString(new JSONObject(data));
    }

    /**
     * Variação de openConnection que aceita um Map com headers.
     */
    public HttpURLConnection openConnectionWithHeaders(String route, String data, Map<String, String> headers) throws IOException {
        // Unlike openConnection, the route argument is what gets removed from the tracking value,
        // and it is passed to ApiClient alongside the path.
        String path = getRoute();
        if (getTracking() != null) {
            path = getTracking().replace(route, "");
        }
        // With a form-urlencoded Content-Type the data goes onto the path as a query string and is
        // still written as the body below; for any other content type only the body carries it.
        if (data != null && headers.containsKey("Content-Type") && headers.get("Content-Type").equals("application/x-www-form-urlencoded")) {
            path += toQueryString(data);
        }
        HttpURLConnection urlConnection = ApiClient.openConnection(route, path, getMethod(), headers, getConnectTimeout(), getReadTimeout());
        if (data != null) {
            OutputStream os = urlConnection.getOutputStream();
            os.write(data.getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();
        }
        // Same status capture as in openConnection.
        try {
            getStatuses().add(urlConnection.getResponseCode());
        } catch (Exception ignored) { }
        return urlConnection;
    }

    /**
     * HttpURLConnection.getInputStream throws on error statuses, so the body is then read from the
     * error stream instead.
     */
    public String readResponse(HttpURLConnection connection) throws IOException {
        String response;
        try {
            response = ApiClient.readString(connection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            response = ApiClient.readString(connection.getErrorStream());
        }
        return response;
    }

    /**
     * The status is passed in rather than read, so callers reuse the code they already fetched.
     */
    public String readAndLog(HttpURLConnection connection, int status, String send) throws IOException {
        String response = this.readResponse(connection);
        this.logExchange(connection.getURL().toString(), send, status, response);
        return response;
    }

    /**
     * A successful body is read as raw bytes and returned as Base64 text, which is also what gets
     * logged; an error body is returned as plain text.
     */
    public String readEncodedAndLog(HttpURLConnection connection, int status, String send) throws IOException {
        String response;
        try {
            byte[] file = ApiClient.readBytes(connection.getInputStream());
            response = FormatUtils.encodeBase64(file);
        } catch (Exception e) {
            e.printStackTrace();
            response = ApiClient.readString(connection.getErrorStream());
        }
        this.logExchange(connection.getURL().toString(), send, status, response);
        return response;
    }

    /**
     * Returns null when data has no non-empty "tracking" string or the lookup does not answer 200;
     * otherwise returns the parsed response body.
     */
    JSONObject fetchTracked(JSONObject data) throws IOException {
        String tracking = data.has("tracking") ? data.getString("tracking") : null;
        System.out.println(data);
        if (tracking == null || tracking.isEmpty()) {
            return null;
        }

        // These changes stay on this job: after the call it is a GET against the tracking path
        // that expects only 200.
        this.setTracking(tracking);
        this.setMethod("GET");
        this.setExpectedStatusArray(new Integer[] {
            200
        });

        HttpURLConnection stateConnection = this.openConnection(null);
        int svc = stateConnection.getResponseCode();
        String svr = this.readAndLog(stateConnection, svc, null);

        if (!this.getExpectedStatuses().contains(svc)) {
            return null;
        }

        return new JSONObject(svr);
    }

    /**
     * Example: a tracked body {"data":{"id":42}} yields "42"; a missing data object or id throws
     * JSONException.
     */
    String fetchTrackedId(JSONObject jobData) throws IOException {
        JSONObject tracked = fetchTracked(jobData);
        if (tracked == null) {
            return null;
        }
        return String.valueOf(tracked.getJSONObject("data").getLong("id"));
    }
}
