/*
 * Runs one queued job on its own thread and records the outcome for QueueConsumer to read through
 * JobOutcome after join. It rebuilds the job object from the stored class name and JSON command,
 * runs it, and keeps either a success flag or a connection-failure flag. When the attempt count
 * calls for reporting, a failure is sent as an event and logged with a Bugsnag marker. For
 * log-locked jobs, reported failures and successes after retries are resubmitted as entries on the
 * logs queue.
 */
package core.queue.handlers;

import app.system.FormatUtils;
import app.system.JsonUtils;
import app.system.LogUtils;
import com.bugsnag.logback.BugsnagMarker;
import com.google.gson.annotations.SerializedName;

import config.AppConfig;
import core.model2.JobLog;
import core.queue.model.QueueJob;
import core.jobs.BaseJob;
import core.jobs.api.LockedQueueJob;
import core.queue.JobSubmitter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobHandler extends Thread implements JobOutcome<JobHandler> {
	private static final Logger log = LoggerFactory.getLogger("job");

	@SerializedName("job")
	private QueueJob job;
	@SerializedName("success")
	private boolean success;
	/**
	 * Set only on IOException; QueueConsumer then leaves the attempt count unchanged.
	 */
	@SerializedName("fail_connection")
	private boolean connectionFailed;
	@SerializedName("statuses")
	private List<Integer> statuses;

	public JobHandler(QueueJob job) {
		super(job.getQueue());
		this.job = job;
		this.success = false;
		// Starts at construction, so the consumer only has to join it.
		start();
	}

	public QueueJob getJob() {
		return job;
	}

	@Override
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	@Override
	public boolean shouldKeepJob() {
		return connectionFailed;
	}

	public List<Integer> getStatuses() {
		return statuses;
	}

	private boolean shouldReportFailure() {
		// Reports on the tenth attempt and on every multiple of AppConfig.attemptsToLog; e.g. with
		// 5, attempts 0, 5, 10 and 15 report, and attempt 0 reports for any nonzero setting.
		return job.getAttempts() == 10 || job.getAttempts() % AppConfig.attemptsToLog == 0;
	}

	@Override
	public void run() {
		log.info("Thread: {} -- Enviando job: {}", this.getName(), this.getJob().getPayload().getDisplayName());

		String jobName = this.getJob().getPayload().getData().getCommandName();
		String rawPayload = this.getJob().getPayload().getData().getCommand();

		Exception caughtError = null;
		BaseJob<?> jobInstance = null;

		try {
			// The stored command name gives the class that gson fills from the raw JSON.
			jobInstance = (BaseJob<?>) JsonUtils.gson.fromJson(rawPayload, (Type) Class.forName(jobName));
			jobInstance.setReportable(shouldReportFailure());
			// The job receives the whole queue record as JSON.
			jobInstance.setPayload(getJob().toJson4());
			setSuccess(jobInstance.run());
		} catch (IOException e) {
			// connection problems keep the job without counting an attempt
			connectionFailed = true;
			// Returning here skips reporting and log submission, and success stays false.
			return;
		} catch (Exception e) {
			// Other errors, including an unknown class or bad JSON, are kept for reporting while
			// success stays false.
			caughtError = e;
		}

		boolean errorReported = false;
		if (shouldReportFailure()) {
			// A job that already reported itself is not reported again.
			boolean alreadyReported = jobInstance != null && jobInstance.isReported();
			if (!alreadyReported && (caughtError != null || !isSuccess())) {
				errorReported = true;

				JSONObject logEvent = new JSONObject(rawPayload);
				LogUtils.sendEventAsync(getJob().getId(), jobName, logEvent);
				// A data field holding JSON text is expanded to indented JSON for the Bugsnag tab.
				if (!logEvent.optString("data").isEmpty()) {
					logEvent.put("data", new JSONObject(logEvent.optString("data")).toString(4));
				}
				// Without a caught exception, a placeholder RuntimeException is logged in its
				// place.
				log.error(new BugsnagMarker(report -> {
					report.addToTab("Log event data", "data", logEvent.toString(4));
					report.addToTab("Log event data", "command", jobName);
				}), "Thread: " + this.getName() + " -- [LOG] ERRO NO JOB HANDLER", caughtError == null ? new RuntimeException("error job") : caughtError);
			}
		}

		// Needs a log-locked job plus either a reported failure or a success after at least one
		// earlier attempt; e.g. a success at attempts 0 writes nothing.
		if ((errorReported || (isSuccess() && getJob().getAttempts() > 0)) && getJob().isLogLocked()) {
			JobLog jobLogEntry = new JobLog();
			jobLogEntry.setJobId(getJob().getId());
			jobLogEntry.setCommand(FormatUtils.parseOrgJsonObject(rawPayload));
			jobLogEntry.setAppCreatedVersion(getJob().getCreatedVersion());
			jobLogEntry.setAttempts(getJob().getAttempts());
			jobLogEntry.setEndpoint(jobName);
			jobLogEntry.setJobCreatedAt(getJob().getCreatedAt());
			if (!isSuccess()) {
				jobLogEntry.setLog(new JSONObject().put("error", " ERRO NO JOB HANDLER " + (FormatUtils.isNull(caughtError) ? "" : caughtError.getMessage())));
			}
			// Goes to the logs queue through JobSubmitter, which also wakes the supervisor.
			new JobSubmitter(new LockedQueueJob(jobLogEntry.toJson4()), "logs");
		}
	}
}
