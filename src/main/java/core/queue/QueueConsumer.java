/*
 * Worker thread that drains one configured queue. It polls the repository for the next job, runs
 * the job's handler class on its own thread under a timeout, then deletes, requeues or keeps the
 * record depending on the outcome. The loop ends after ten counted idle or failed rounds, on a
 * fetch or handler error, or on a timeout. It then clears the running flag so QueueSupervisor
 * replaces it on its next pass.
 */
package core.queue;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.LogUtils;
import config.StartupChecks;
import core.data.mongo.JobRepository;
import core.queue.model.QueueJob;
import core.queue.model.WorkerConfig;
import core.queue.handlers.JobOutcome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueConsumer extends Thread {
    private static final Logger log = LoggerFactory.getLogger("consumer");

    public WorkerConfig queue;
    public JobRepository jobStore;
    /**
     * Cleared only when run exits; the supervisor reads it together with isAlive to decide on a
     * restart.
     */
    private boolean running;

    public QueueConsumer(WorkerConfig queue2) {
        super(queue2.getName());
        this.queue = queue2;
        this.jobStore = new JobRepository();
        this.running = true;
        start();
    }

    public boolean isRunning() {
        return this.running;
    }

    public WorkerConfig getQueue() {
        return this.queue;
    }

    public void waitBeforeRetry() {
        // The queue's own sleep takes precedence; StartupChecks.defaultSleep applies when it is
        // unset.
        Integer sleep = getQueue().getSleep();
        if (sleep == null) {
            sleep = StartupChecks.defaultSleep;
        }
        FormatUtils.sleepMillis(sleep.intValue());
    }

    public void requeue(QueueJob currentJob) {
        // A job-level maxTries overrides the queue's tries; with neither set, no limit applies and
        // attempts only grow.
        Integer maxAttempts = getQueue().getTries();
        if (currentJob.getPayload().getMaxTries() != null) {
            maxAttempts = currentJob.getPayload().getMaxTries();
        }

        // Example: maxAttempts 3 and attempts 2 gives 2 + 1 >= 3, so this is the last try. The job
        // is deleted when no fallback queue is named; otherwise it is copied there.
        if (maxAttempts != null && currentJob.getAttempts() + 1 >= maxAttempts.intValue()) {
            if (FormatUtils.isEmptyText(getQueue().getFallback())) {
                this.jobStore.deleteJob(currentJob);
                return;
            }
            // copy the job into the fallback queue before counting the attempt on the original
            QueueJob clonedJob = (QueueJob) new QueueJob().fromJson2(currentJob.toJson4());
            clonedJob.setQueue(getQueue().getFallback());
            this.jobStore.saveJob(clonedJob);
        }
        // Reached below the limit or after the fallback copy; the original record stays and its
        // attempt count rises by one.
        this.jobStore.incrementAttempts(currentJob, 1);
    }

    @Override
    public void run() {
        try {
            // Counts rounds with no cloud connection, no job, or a failed job; successful jobs do
            // not add to it, so a busy queue keeps running.
            int emptyPolls = 0;

            // At ten counted rounds the thread ends and waits for the supervisor to start a new
            // consumer.
            while (emptyPolls < 10) {
                if (getQueue().isNeedCloudConnection() && !ApiClient.isConnected()) {
                    log.warn("Thread " + getName() + " -- Sem conexão com a nuvem");
                    waitBeforeRetry();
                    emptyPolls++;
                } else {

                    QueueJob currentJob;
                    try {
                        currentJob = this.jobStore.findNextJob(getQueue().getName());
                    } catch (Exception ex) {
                        log.error(LogUtils.createBugsnagMarker(), "Thread {} -- QUEUE DOWN -- Erro ao recuperar um job", getName(), ex);
                        // A failed fetch ends the loop instead of retrying.
                        break;
                    }

                    if (currentJob == null) {
                        waitBeforeRetry();
                        emptyPolls++;
                    } else {
                        // Timeout precedence is the job payload, then the queue, then
                        // StartupChecks.defaultTimeout; e.g. queue 30000 and job null gives 30000.
                        Integer timeout = getQueue().getTimeout();
                        if (currentJob.getPayload().getTimeout() != null) {
                            timeout = currentJob.getPayload().getTimeout();
                        }
                        if (timeout == null) {
                            timeout = StartupChecks.defaultTimeout;
                        }

                        // Copies the queue's log-locked flag onto the job so the handler can
                        // decide whether to submit a log entry.
                        currentJob.setLogLocked(getQueue().isLogLocked());
                        try {
                            // the handler thread starts itself in its constructor
                            Thread jobThread = (Thread) Class.forName(currentJob.getPayload().getHandler()).getDeclaredConstructor(QueueJob.class).newInstance(currentJob);
                            // Waits at most timeout milliseconds; a value of 0 makes join wait
                            // without limit.
                            jobThread.join(timeout.intValue());
                            JobOutcome<?> outcome = (JobOutcome<?>) jobThread;

                            // A handler still alive after the wait is interrupted and counted as a
                            // failed attempt, and this consumer stops.
                            if (jobThread.isAlive()) {
                                jobThread.interrupt();
                                log.info("Thread {} -- Tempo esgotado", getName());
                                requeue(currentJob);
                                break;
                            } else if (outcome.isSuccess()) {
                                this.jobStore.deleteJob(currentJob);
                            } else {
                                // When shouldKeepJob is true, as after JobHandler's connection
                                // failure, the attempt count is left alone and the record stays
                                // for a later pick.
                                if (!outcome.shouldKeepJob()) {
                                    requeue(currentJob);
                                }
                                // After a failure the thread waits the full timeout plus the
                                // normal sleep before polling again.
                                FormatUtils.sleepMillis(timeout.intValue());
                                waitBeforeRetry();
                                emptyPolls++;
                            }
                        } catch (Exception ex) {
                            log.error(LogUtils.createBugsnagMarker(), "ERRO NA EXECUÇÃO DO JOB", ex);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error(LogUtils.createBugsnagMarker(), "ERRO NA FILA [{}]", this.queue.getName(), e);
        }
        // Set after any exit path, so the supervisor's next pass replaces this consumer.
        this.running = false;
        log.info("FILA PAUSADA [" + this.queue.getName() + "]");
    }
}
