/*
 * Keeps one QueueConsumer alive for each worker config. For the first supervisor only, it runs a
 * once-a-minute loop that also launches maintenance threads. Each new supervisor starts itself.
 * The static started flag, claimed under the class lock, decides whether the thread becomes the
 * long-running loop or does a single supervision pass. The loop is skipped and the flag released
 * when no app session is stored.
 */
package core.queue;

import config.StartupChecks;
import core.data.mongo.AppSessionDao;
import core.maintenance.ConsumptionTapThread;
import core.maintenance.KdsStatusChecker;
import core.maintenance.MetricsReporter;
import core.sync.ManagerStartupThread;
import core.maintenance.RecyclerThread;
import core.maintenance.SatStatusChecker;
import core.queue.model.WorkerConfig;

import app.system.FormatUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueSupervisor extends Thread {
    private static final Logger log = LoggerFactory.getLogger("supervisor");

    /**
     * Reset to false when no session exists or the loop throws, so a later supervisor can claim
     * the loop.
     */
    private static boolean started = false;

    public QueueSupervisor() {

        start();
    }

    // returns true only for the first caller; later supervisors just run a single check
    private synchronized static boolean tryClaimStart() {
        boolean wasStarted = QueueSupervisor.started;
        if (!QueueSupervisor.started) {
            QueueSupervisor.started = true;
        }
        return !wasStarted;
    }

    /**
     * Shares the class lock with tryClaimStart, so passes from several supervisor threads run one
     * at a time over the worker list.
     */
    private synchronized static void superviseQueues() {
        List<WorkerConfig> workers = StartupChecks.getCategories();
        for (WorkerConfig worker : workers) {
            if (worker.getConsumer() == null) {
                worker.setConsumer(new QueueConsumer(worker));
            } else if (!worker.getConsumer().isAlive() || !worker.getConsumer().isRunning()) {
                log.info("LIGANDO FILA [{}]", worker.getName());
                try {
                    worker.getConsumer().interrupt();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                worker.setConsumer(new QueueConsumer(worker));
            }
        }
    }

    @Override
    public void run() {
        if (!tryClaimStart()) {
            superviseQueues();
            return;
        }

        int iteration = 0;
        try {
            AppSessionDao sessionStore = new AppSessionDao();
            // With no stored session nothing is supervised and the claim is given back.
            if (sessionStore.count() == 0L) {
                started = false;
                return;
            }

            while (true) {
                log.info("Supervisionando as filas");
                superviseQueues();
                FormatUtils.sleepMinutes(1L);

                // Maintenance threads start after the first one-minute wait, not before the first
                // pass.
                if (iteration == 0) {
                    new RecyclerThread();
                    new ManagerStartupThread();
                    new SatStatusChecker();
                    new ConsumptionTapThread();
                    new MetricsReporter();
                }
                // KdsStatusChecker starts on iterations 0, 3, 6 and so on, roughly every third
                // minute.
                if (iteration % 3 == 0) {
                    new KdsStatusChecker();
                }

                iteration++;
                // Wrapping at 150 reruns the once-only block every 150 iterations; since 150 is a
                // multiple of 3, the KDS cadence stays even across the wrap.
                if (iteration >= 150) iteration = 0;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            started = false;
        }
    }
}
