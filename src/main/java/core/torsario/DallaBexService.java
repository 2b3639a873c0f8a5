/*
 * Opens one shared terminal session that prompts for an order number and, for the single matching
 * kitchen order, records a new status. The session is kept in a static field and bound to the
 * first Torsario record without a deletion date. Its prompt callback searches the KDS repository,
 * appends a status history entry, persists it, and queues a job on "pos" for finished orders. It
 * then fires the order's status event and replies with a text result. Connect and disconnect use
 * check, lock, check on the class so concurrent callers act at most once.
 */
package core.torsario;

import app.system.FormatUtils;
import core.config.model.Terminal;
import core.data.mongo.AppSessionDao;
import core.data.mongo.KdsRepository;
import core.data.mongo.TorsarioDao;
import core.data.mongo.DallaBexDao;
import core.kds.model.KdsFilter;
import core.model2.NetworkTerminal;
import core.model2.NetworkTerminalV2;
import core.order2.Order;
import core.order2.OrderStatusHistory;
import core.queue.JobSubmitter;
import core.jobs.api.KdsStoreJob;
import core.jobs.api.KdsUpdateJob;
import core.sync.runner.ThrowingJob;
import torsario.TerminalClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DallaBexService {

    private static final Logger logger = LoggerFactory.getLogger("price-checker");
    /**
     * Shared by all instances; non-null means a terminal session has been opened.
     */
    private static TerminalClient torsario;

    public DallaBexService() {
        this.connect();
    }

    private void connect() {
        if (torsario != null) return;
        synchronized (DallaBexService.class) {
            if (torsario != null) return;
            try {
                // Only the first record with an empty deletedAt is used; with none, nothing is
                // opened.
                NetworkTerminal entry = new TorsarioDao().findAll().stream().filter(i -> FormatUtils.isEmptyText(i.getDeletedAt())).findFirst().orElse(null);

                if (FormatUtils.isNull(entry)) return;

                torsario = new TerminalClient(entry.getManufacturer());
                logger.info("iniciando comunicacao com torsario {}", torsario.getModelName());

                KdsRepository repository = new KdsRepository();
                Terminal settings = new AppSessionDao().findCurrent();
                // The record's port is used when it parses as an integer, otherwise the model's
                // default port.
                Integer port = FormatUtils.parseIntegerOrNull(entry.getPort());
                if (FormatUtils.isNull(port)) port = torsario.getModel().getPort();
                // The callback receives the typed order id and returns the reply text for the
                // terminal.
                torsario.prompt(entry.getIp(), port, "INFORME O PEDIDO", (orderId) -> {
                    KdsFilter filter = new KdsFilter();
                    filter.setSearch(orderId);
                    // Only orders in these four statuses can match the search.
                    filter.getStatus().add("OPENED");
                    filter.getStatus().add("START");
                    filter.getStatus().add("DOING");
                    filter.getStatus().add("CONCLUDED");
                    List<Order> orders = repository.findByExample(filter);

                    // Zero matches and several matches both yield "PEDIDO INVALIDO" without
                    // changing any order.
                    if (orders.size() != 1) return "PEDIDO INVALIDO";

                    final Order order = orders.get(0);
                    try {
                        ThrowingJob.run(() -> {
                            // cria o historico
                            final OrderStatusHistory history = new OrderStatusHistory();
                            history.setAppId(FormatUtils.parseIntegerOrNull(settings.getGeneralSetting().getBasicInfo().getAppId()));
                            history.setAppName(settings.getGeneralSetting().getBasicInfo().getAppName());
                            // An active order gets a CONCLUDED entry, any other a DELIVERED entry.
                            history.setStatus(order.isActive() ? "CONCLUDED" : "DELIVERED");
                            order.getHistory().add(history.refreshCreatedAt());

                            // The history entry is appended in every case, but the order status
                            // changes only when isPendingNotification accepts the new status.
                            if (order.isPendingNotification(history.getStatus()))
                                order.setStatus(history.getStatus());

                            order.setUpdatedAt(history.getCreatedAt());

                            // atualiza o pedido
                            repository.addHistoryWithStatus(order.getKey(), history);

                            // Finished orders are queued on "pos" with their key and JSON: a
                            // KdsUpdateJob when delivered, otherwise a KdsStoreJob.
                            if (order.isFinished()) {
                                if (order.isDelivered()) {
                                    new JobSubmitter(new KdsUpdateJob(order.getKey(), order.toJson4()), "pos");
                                } else {
                                    new JobSubmitter(new KdsStoreJob(order.getKey(), order.toJson4()), "pos");
                                }
                            }

                            order.sendStatusEvent(null);
                        });

                        // The reply is read from the order after the job has changed it.
                        if (!order.isDelivered()) return "PEDIDO CONCLUIDO";
                        else return "PEDIDO ENTREGUE";

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception from the job gives "ERROR"; changes already made are not
                        // undone here.
                        return "ERROR";
                    }
                });

            } catch (Exception e) {
                // A failure is only printed, and torsario keeps whatever was assigned before it.
                e.printStackTrace();
            }
        }
    }

    public void disconnect() {
        if (torsario == null) return;
        synchronized (DallaBexService.class) {
            if (torsario == null) return;
            NetworkTerminal entry = new TorsarioDao().findAll().stream().filter(i -> FormatUtils.isEmptyText(i.getDeletedAt())).findFirst().orElse(null);
            // As with the price checker, the session is closed only once no active record remains.
            if (!FormatUtils.isNull(entry)) return;

            logger.info("parando comunicacao com torsario {}", torsario.getModelName());
            try {
                torsario.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            torsario = null;
        }
    }
}
