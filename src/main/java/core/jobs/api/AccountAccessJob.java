/*
 * Sends an account access audit entry to the API as a POST to the log route of that entry's key.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.model2.AuditLog;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

public class AccountAccessJob extends ApiJob implements BaseJob<AccountAccessJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.ACCOUNT_ACCESS_LOG;
    }

    @SerializedName("unique_id")
    private String uniqueId;

    @SerializedName("data")
    private String accessData;

    public AccountAccessJob() {
        super("account-access/%s/log", "POST", 200, 201, 204);
    }

    public AccountAccessJob(String uniqueId, String data) {
        super("account-access/%s/log", "POST", 200, 201, 204);
        this.uniqueId = uniqueId;
        this.accessData = data;
    }

    @Override
    public boolean run() throws Exception {
        // The key fills the %s in the route, so key "abc" gives "account-access/abc/log". The body
        // is the entry re-serialized by toJson4, and the response is read but not passed to
        // logExchange.
        AuditLog log = new AuditLog().fromJson2(this.accessData);
        setRoute(String.format(getRoute(), log.getKey()));

        HttpURLConnection connection = openConnection(log.toJson4());
        int statusCode = connection.getResponseCode();
        readResponse(connection);

        return getExpectedStatuses().contains(statusCode);
    }
}
