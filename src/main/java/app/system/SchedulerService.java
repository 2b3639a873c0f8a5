package app.system;

import app.sync.SyncThread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tarefas periódicas do servidor com sessão: a sincronização parcial com a nuvem (SyncThread) a cada hora.
 */
public class SchedulerService {

    private static final Logger logger = LoggerFactory.getLogger("scheduler");

    private static final long SYNC_INTERVAL_MINUTES = 60;

    private static ScheduledExecutorService scheduler;

    public static synchronized void start() {
        if (scheduler != null) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Thread-Agendador");
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                new SyncThread().sync();
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }
        }, SYNC_INTERVAL_MINUTES, SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES);
    }
}
