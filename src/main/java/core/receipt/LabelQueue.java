/*
 * Runs label print jobs one at a time for each print point. enqueue finds or creates the queue for
 * the station key, starting its worker thread once, and submit adds the callback. The daemon
 * worker takes callbacks in arrival order, passes each one this queue and waits one second between
 * jobs.
 */
package core.receipt;

import functional.JsonConsumer;
import app.system.FormatUtils;
import core.printer.model.PrintPoint;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

public class LabelQueue {
	private static final ConcurrentMap<String, LabelQueue> queues = new ConcurrentHashMap<>();
	private final BlockingQueue<JsonConsumer<LabelQueue>> queue = new LinkedBlockingQueue<>();
	private PrintPoint station;
	private volatile Thread worker;

	public static ConcurrentMap<String, LabelQueue> queues() {
		return queues;
	}

	public synchronized static void enqueue(PrintPoint station, JsonConsumer<LabelQueue> callback) {
		// A null or disabled station drops the callback without queuing it.
		if (!FormatUtils.isNull(station) && station.isEnabled()) {
			queues().computeIfAbsent(station.getKey(), stationKey -> {
				LabelQueue queue = new LabelQueue();
				queue.setStation(station);
				queue.start();
				return queue;
			});

			LabelQueue queue = queues().get(station.getKey());

			if (queue == null) {
				return;
			}

			queue.submit(callback);
		}
	}

	public PrintPoint getStation() {
		return station;
	}

	public void setStation(PrintPoint station) {
		this.station = station;
	}

	public synchronized void start() {
		startWorker();
	}

	synchronized private void startWorker() {
		if (worker != null && worker.isAlive()) {
			return;
		}

		worker = new Thread(this::processQueue, "label-queue");
		worker.setDaemon(true);
		worker.start();
	}

	private void ensureWorker() {
		// Starts a new worker if the old one has died, so jobs submitted later are still taken.
		if (worker == null || !worker.isAlive()) {
			startWorker();
		}
	}

	public void submit(JsonConsumer<LabelQueue> callback) {
		ensureWorker();
		queue.add(callback);
	}

	private void processQueue() {
		while (!Thread.currentThread().isInterrupted() && !FormatUtils.isNull(station)) {
			try {
				JsonConsumer<LabelQueue> callback = queue.take();
				callback.accept(this);
				FormatUtils.sleepSeconds(1L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
