/*
 * Holds one job record: ids, the HTTP method and endpoint, the attempt count, the status, the
 * command and log as JSONObjects, fix notes, the queue, version strings and times. parse builds a
 * Gson that registers JobDeserializer for this class, so that deserializer decides how the JSON
 * becomes a JobLog rather than plain field mapping. lookup forwards to parse. Both return the
 * object that fromJson builds, not this instance, so the receiver serves only as the entry point.
 */
package core.model2;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import core.deserializers.JobDeserializer;

import core.model.JsonModel;

import org.json.JSONObject;

public class JobLog implements JsonModel<JobLog> {

	@SerializedName("id")
	private String id;

	@SerializedName("job_id")
	private String jobId;

	@SerializedName("job_created_at")
	private String jobCreatedAt;

	@SerializedName("method")
	private String method;

	@SerializedName("endpoint")
	private String endpoint;

	/**
	 * attempts and status are boxed Integers and can be null, so callers that unbox them must
	 * check first.
	 */
	@SerializedName("attempts")
	private Integer attempts;

	@SerializedName("status")
	private Integer status;

	/**
	 * command and log are org.json JSONObjects. How they are filled depends on JobDeserializer,
	 * because parse does not use Gson's default mapping for this class.
	 */
	@SerializedName("command")
	private JSONObject command;

	@SerializedName("log")
	private JSONObject log;

	@SerializedName("fix")
	private String fix;

	@SerializedName("queue")
	private String queue;

	@SerializedName("app_version")
	private String appVersion;

	@SerializedName("app_created_version")
	private String appCreatedVersion;

	@SerializedName("fix_log")
	private String fixLog;

	/**
	 * Primitive flag, so it reads false unless it is set.
	 */
	@SerializedName("export_db")
	private boolean exportDb;

	@SerializedName("created_at")
	private String createdAt;

	@SerializedName("updated_at")
	private String updatedAt;

	public JobLog() {
		super();
	}

	public JobLog parse(String json) {
		// getClass() serves as both the adapter's registered type and the target type, so a
		// subclass instance registers and parses as that subclass. A null string gives null.
		// Malformed JSON makes Gson throw, and nothing here catches the exception.
		return new GsonBuilder()
				.registerTypeAdapter(getClass(), new JobDeserializer())
				.create().fromJson(json, getClass());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getJobCreatedAt() {
		return jobCreatedAt;
	}

	public void setJobCreatedAt(String jobCreatedAt) {
		this.jobCreatedAt = jobCreatedAt;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public Integer getAttempts() {
		return attempts;
	}

	public void setAttempts(Integer attempts) {
		this.attempts = attempts;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public JSONObject getCommand() {
		return command;
	}

	public void setCommand(JSONObject command) {
		this.command = command;
	}

	public JSONObject getLog() {
		return log;
	}

	public void setLog(JSONObject log) {
		this.log = log;
	}

	public String getFix() {
		return fix;
	}

	public void setFix(String fix) {
		this.fix = fix;
	}

	public String getFixLog() {
		return fixLog;
	}

	public void setFixLog(String fixLog) {
		this.fixLog = fixLog;
	}

	public String getQueue() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppCreatedVersion() {
		return appCreatedVersion;
	}

	public void setAppCreatedVersion(String appCreatedVersion) {
		this.appCreatedVersion = appCreatedVersion;
	}

	public boolean isExportDb() {
		return exportDb;
	}

	public void setExportDb(boolean exportDb) {
		this.exportDb = exportDb;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	@Override
	public JobLog lookup(String json) {
		return parse(json);
	}

}
