/*
 * Wraps a job in a stored queue record and then wakes the supervisor. Each constructor builds a
 * nested record: the queue entry, then the handler options, then the command data. It sets the
 * target queue, saves the record through the repository and creates a QueueSupervisor, which
 * starts itself.
 */
package core.queue;

import core.data.mongo.JobRepository;
import core.queue.model.CommandData;
import core.queue.model.JobOptions;
import core.queue.model.QueueJob;
import core.jobs.BaseJob;
import core.queue.handlers.JobHandler;

public class JobSubmitter {
	
	public JobSubmitter(BaseJob<?> job, String queueName) {
		QueueJob entry = buildJobEntry(job.getClass().getName(), job);
		entry.setQueue(queueName);
		new JobRepository().saveJob(entry);
		// The new supervisor either becomes the long-running loop or, when one already runs, does
		// a single pass that restarts missing consumers.
		new QueueSupervisor();
	}

	public JobSubmitter(BaseJob<?> job, String queueName, String availableAt) {
		QueueJob entry = buildJobEntry(job.getClass().getName(), job);
		entry.setQueue(queueName);
		entry.setAvailableAt(availableAt);
		new JobRepository().saveJob(entry);
		new QueueSupervisor();
	}

	private QueueJob buildJobEntry(String jobName, BaseJob<?> job) {
		QueueJob entry = new QueueJob();
		// Both constructors overwrite this default right after building.
		entry.setQueue("default");
		entry.setCreatedVersion("2.12.19");
		// QueueConsumer later loads this handler class by name and builds it with the QueueJob.
		entry.setPayload(buildHandlerEntry(jobName, JobHandler.class.getName(), job));
		return entry.initialize();
	}

	private JobOptions buildHandlerEntry(String jobName, String className, BaseJob<?> job) {
		JobOptions entry = new JobOptions();
		entry.setDisplayName(jobName);
		entry.setHandler(className);
		entry.setData(buildPayload(job));
		return entry;
	}

	private CommandData buildPayload(BaseJob<?> job) {
		CommandData entry = new CommandData();
		entry.setCommandName(job.getClass().getName());
		// JobHandler rebuilds the job from this JSON with gson, using commandName as the target
		// class.
		entry.setCommand(job.toJsonString());
		return entry;
	}
}
