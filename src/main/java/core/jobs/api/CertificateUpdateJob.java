/*
 * Uploads a certificate file and its password as a multipart form POST. run decodes the JSON job
 * data and streams the Base64-decoded file and the password as two form parts. It then keeps the
 * status code and response body for getResponseCode and getResponse.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import app.system.ApiClient;
import app.system.FormatUtils;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

public class CertificateUpdateJob extends ApiJob implements BaseJob<CertificateUpdateJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.CERTIFICATE_UPDATE;
    }

    @SerializedName("data")
    private String certificateData;

    private String response;
    private int responseCode;

    public CertificateUpdateJob() {
        super("certificates/upload", "POST", 200, 201, 204);
    }

    public CertificateUpdateJob(String certificateData) {
        super("certificates/upload", "POST", 200, 201, 204);
        this.certificateData = certificateData;
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject data = new JSONObject(certificateData);

        String fileName = data.optString("name");
        String fileContent = data.optString("file");
        String password = data.optString("password");

        // The current time makes the boundary differ between uploads; the same string opens each
        // part and, with "--" appended, closes the form.
        String boundary = "----WebKitFormBoundary" + System.currentTimeMillis();
        Map header = ApiClient.defaultHeaders();
        header.put("Content-Type", "multipart/form-data; boundary=" + boundary);

        // Opened directly through ApiClient rather than openConnection, so this job's timeouts are
        // not passed and no code is added to getStatuses.
        HttpURLConnection connection = ApiClient.openConnection(getRoute(), "POST", header);
        // The try block closes the stream, ending the body, before the response code is read
        // below.
        try (DataOutputStream request = new DataOutputStream(connection.getOutputStream())) {
            String twoHyphens = "--";

            ApiClient.writeLine(request, twoHyphens + boundary);
            ApiClient.writeLine(request, "Content-Disposition: form-data; name=\"certificate\"; filename=\"" + fileName + "\"");
            ApiClient.writeLine(request, "Content-Type: application/octet-stream");
            ApiClient.writeLine(request);
            // The raw file bytes follow the blank line that ends the part headers.
            request.write(FormatUtils.decodeBase64(fileContent));
            ApiClient.writeLine(request);

            ApiClient.writeLine(request, twoHyphens + boundary);
            ApiClient.writeLine(request, "Content-Disposition: form-data; name=\"password\"");
            ApiClient.writeLine(request);
            ApiClient.writeLine(request, password);

            ApiClient.writeLine(request, twoHyphens + boundary + twoHyphens);
            request.flush();
        }

        this.responseCode = connection.getResponseCode();
        // the certificate password is kept out of the exchange log
        JSONObject logData = new JSONObject(certificateData);
        logData.remove("password");
        this.response = this.readAndLog(connection, responseCode, logData.toString());

        return getExpectedStatuses().contains(responseCode);
    }
}
