/*
 * Background job that reports a locked queue entry to the server-offline API and runs whatever
 * follow-up the server returns. If the matching job still exists locally, its attempts and command
 * are attached and the entry is posted to locked-queues/store. Otherwise the entry is freed with
 * PUT on locked-queues/{jobId}/free. A 200 reply may carry a fix, which is run as a database
 * command, and an export flag, which triggers a database export. Both outcomes are then sent back
 * with PUT to update-fix-log.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.api.controller.BackupController;
import core.maintenance.DatabaseConnection;
import core.model2.JobLog;
import core.data.mongo.AppSessionDao;
import core.data.mongo.JobRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import app.system.FormatUtils;

import java.net.HttpURLConnection;

import org.bson.Document;
import org.json.JSONObject;

public class LockedQueueJob extends ApiJob implements BaseJob<LockedQueueJob> {
    @SerializedName("data")
    private String data;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.LOCKED_QUEUE;
    }

    public LockedQueueJob() {
        super("server-offline/locked-queues/store", "POST", HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_NO_CONTENT, HttpURLConnection.HTTP_NOT_FOUND);
    }

    public LockedQueueJob(String data) {
        super("server-offline/locked-queues/store", "POST", HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_NO_CONTENT, HttpURLConnection.HTTP_NOT_FOUND);
        this.data = data;
    }

    @Override
    public boolean run() throws Exception {
        // The parsed JobLog is both the lookup key and, after enrichment, the request body.
        var jobId = (JobLog) new JobLog().fromJson2(data);
        var jobRepository = new JobRepository();
        var job = jobRepository.findById(jobId.getJobId());

        if (!FormatUtils.isNull(job)) {
            jobId.setAttempts(job.getAttempts());
            jobId.setCommand(FormatUtils.parseOrgJsonObject(job.getPayload().getData().getCommand()));
        } else {
            // Route and method are changed on this instance before openConnection, which turns the
            // post into a PUT free request.
            this.setRoute(String.format("server-offline/locked-queues/%s/free", jobId.getJobId()));
            this.setMethod("PUT");
        }

        jobId.setAppVersion("2.12.19");

        HttpURLConnection http = openConnection(jobId.toJson4());
        int statusCode = http.getResponseCode();

        var body = readAndLog(http, statusCode, jobId.toJson4());

        // 204 e 404 são considerados sucesso
        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT || statusCode == HttpURLConnection.HTTP_NOT_FOUND)
            return true;

        if (!getExpectedStatuses().contains(statusCode)) return false;

        JobLog jobLog = jobId.parse(new JSONObject(body).getJSONObject("data").toString());

        if (FormatUtils.isBlankText(jobLog.getFix()) && !jobLog.isExportDb())
            return true;

        // Execução do fix
        String data = null;
        boolean error = false;

        if (!FormatUtils.isBlankText(jobLog.getFix())) {
            try {
                // The fix text is parsed as a BSON Document and run on the default database. On
                // failure the exception message takes the place of the command result and error is
                // set.
                data = new DatabaseConnection().getDefaultDatabase().runCommand(Document.parse(jobLog.getFix())).toJson();
            } catch (Exception ex) {
                logger.warn(ex.getMessage(), ex);
                error = true;
                data = ex.getMessage();
            }
        }

        String exportLink = null;
        boolean errorExport = false;

        if (jobLog.isExportDb()) {
            try {
                AppSessionDao appSessionDao = new AppSessionDao();

                // An export failure is captured the same way, with errorExport set and the message
                // in place of the link, so the fix log is still sent.
                exportLink = BackupController.exportDatabase(appSessionDao.findCurrent(), true, null);
            } catch (Exception ex) {
                logger.warn(ex.getMessage(), ex);

                errorExport = true;
                exportLink = ex.getMessage();
            }
        }

        this.setRoute(String.format("server-offline/locked-queues/%s/update-fix-log", jobLog.getJobId()));
        this.setMethod("PUT");

        JSONObject post = new JSONObject();
        // Keys whose value is null are left out by org.json. For example, when no fix ran, data is
        // absent from fix_log.
        post.put("fix_log", new JSONObject().put("error", error).put("data", data).put("error_export", errorExport).put("export", exportLink));

        http = openConnection(post.toString());
        statusCode = http.getResponseCode();
        readAndLog(http, statusCode, post.toString());
        return getExpectedStatuses().contains(statusCode);
    }
}
