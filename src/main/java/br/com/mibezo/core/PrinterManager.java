package br.com.mibezo.core;

import br.com.mibezo.core.commands.TemplateParser;
import br.com.mibezo.core.enums.CommandSet;
import br.com.mibezo.core.enums.CommunicationType;
import br.com.mibezo.core.enums.Manufacturer;

import com.google.common.util.concurrent.RateLimiter;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Fila de impressão: cada trabalho tem suas marcações traduzidas para o conjunto de comandos da impressora
 * ({@link TemplateParser}), é enviado pelo meio de comunicação dela ({@link CommunicationType}) e o resultado
 * vai para o callback. Um trabalho por vez, no máximo {@code jobsPerMinute} por minuto e com uma pausa de
 * {@code delay} ms entre eles; o que esperou mais de {@code timeoutSeconds} na fila não é mais impresso.
 */
public class PrinterManager {

    private record Job(PrinterDevice device, long queuedAt) {
    }

    private final BlockingQueue<Job> queue = new LinkedBlockingQueue<>();
    private final long delay;
    private final RateLimiter limiter;
    private final double timeoutSeconds;
    private final Consumer<JsonObject> callback;
    private Thread worker;

    public PrinterManager(long delay, double jobsPerMinute, double timeoutSeconds, Consumer<JsonObject> callback) {
        this.delay = delay;
        this.limiter = RateLimiter.create(jobsPerMinute / 60D);
        this.timeoutSeconds = timeoutSeconds;
        this.callback = callback;
    }

    /**
     * Coloca o trabalho na fila; a thread da fila roda enquanto houver trabalhos.
     */
    public void enqueue(PrinterDevice device) {
        queue.add(new Job(device, System.currentTimeMillis()));
        synchronized (this) {
            if (worker == null) {
                worker = new Thread(this::processQueue, "printer-queue");
                worker.start();
            }
        }
    }

    private void processQueue() {
        while (true) {
            Job job;
            synchronized (this) {
                job = queue.poll();
                if (job == null) {
                    worker = null;
                    return;
                }
            }
            limiter.acquire();
            if (System.currentTimeMillis() - job.queuedAt() > timeoutSeconds * 1000) {
                callback.accept(job.device().buildResponse(new TimeoutException("Tempo de espera na fila de impressão esgotado.")));
                continue;
            }
            callback.accept(print(job.device()));
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private JsonObject print(PrinterDevice device) {
        try {
            Manufacturer manufacturer = Manufacturer.parse(device.resolveManufacturer());
            CommandSet commandSet = CommandSet.parse(device.getCommandSet());
            String[] lines = new TemplateParser(commandSet.createCommands(manufacturer, device.getModel())).parseMarkup(device.getText());
            return printMethod(device).printAll(device, lines, manufacturer, commandSet);
        } catch (Exception e) {
            e.printStackTrace();
            return device.buildResponse(e);
        }
    }

    private static Printer printMethod(PrinterDevice device) throws Exception {
        String type = device.hasCommunicationType() ? device.getCommunicationType() : CommunicationType.GENERIC.name();
        return CommunicationType.parse(type).createPrintMethod(device);
    }

    /**
     * Impressoras encontradas por cada meio de comunicação.
     */
    public List<PrinterDevice> listDevices() {
        List<PrinterDevice> devices = new ArrayList<>();
        for (CommunicationType type : CommunicationType.values()) {
            devices.addAll(type.createPrintMethod(null).list());
        }
        return devices;
    }

    /**
     * Aplica a configuração do meio de comunicação da impressora (ex.: instalar a porta serial no Windows).
     */
    public void applyDevice(PrinterDevice device) throws Exception {
        printMethod(device).config(device);
    }
}
