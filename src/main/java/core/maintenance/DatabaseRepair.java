/*
 * Runs one-time data repairs on a background thread that starts as soon as the object is created.
 * run claims a static running flag and loads the current terminal. It then applies each repair
 * whose threshold is above the terminal's stored resolve version, reworking sales, queued sync
 * jobs or log files, and finally sets the version to 6 so later runs skip them. Sales are read
 * through SaleDao and jobs through JobRepository. Repaired or unsynchronized sales are pushed to
 * the "pos" queue as SaleStoreJob submissions.
 */
package core.maintenance;

import com.mongodb.client.MongoCursor;

import config.AppConfig;
import core.model.JsonModel;
import core.invoice.model.Sale;
import core.printer.model.PrintPoint;
import core.queue.model.QueueJob;
import core.config.model.Terminal;
import core.data.mongo.AppSessionDao;
import core.data.mongo.BaseDao;
import core.data.mongo.JobRepository;
import core.data.mongo.SaleDao;
import core.jobs.api.SaleStoreJob;
import core.queue.JobSubmitter;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Filters.regex;
import static core.enums.DeliveryPlatform.IFOOD_V2;
import static app.system.FormatUtils.isEmptyText;
import static app.system.FormatUtils.isEqualDecimal;
import static app.system.FormatUtils.isNull;
import static app.system.FormatUtils.parseDecimalOrZero;
import static app.system.FormatUtils.parseIntegerOrNull;
import static app.system.FormatUtils.parseOrgJsonObject;

public class DatabaseRepair extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger("resolveFix");

    private SaleDao saleStore;

    private JobRepository syncQueue;

    /**
     * Shared by all instances, so only one repair runs at a time in the process.
     */
    private static boolean running;

    public DatabaseRepair() {
        // Starting in the constructor means creating an instance is enough to launch run.
        start();
    }

    /**
     * Returns true only to the caller that turns the flag from false to true; later callers get
     * false until run clears it.
     */
    public synchronized static boolean tryStart() {
        boolean started = running;
        if (!running) {
            running = true;
        }
        return !started;
    }

    protected SaleDao getSaleStore() {
        // Created on first use and then reused for the rest of the run.
        if (saleStore == null) {
            saleStore = new SaleDao();
        }
        return saleStore;
    }

    protected JobRepository getSyncQueue() {
        if (syncQueue == null) {
            syncQueue = new JobRepository();
        }
        return syncQueue;
    }

    /**
     * Runs a raw find on the DAO's collection and converts each document through
     * example.fromJson2, so any BaseDao can be read into any JsonModel type.
     */
    private <T extends JsonModel<T>> List<T> findAll(T example, BaseDao dao, Bson filter) {
        List<T> list = new ArrayList<>();
        try (MongoCursor<Document> iterator = dao.getCollection().find(filter).iterator()) {
            while (iterator.hasNext()) {
                list.add(example.fromJson2(iterator.next().toJson()));
            }
        }
        return list;
    }

    public List<QueueJob> findJobs(Bson filter) {
        return findAll(new QueueJob(), getSyncQueue(), filter);
    }

    public List<Sale> findSales(Bson filter) {
        return findAll(new Sale(), getSaleStore(), filter);
    }

    @Override
    public void run() {

        if (!tryStart()) {
            return;
        }

        try {

            LOG.info("iniciando correcao do banco");

            var sessionRepository = new AppSessionDao();
            Terminal terminal = sessionRepository.findCurrent();

            // A blacklisted terminal key drops the whole default database after logging a warning
            // with the key; execution then continues with the steps below.
            if (AppConfig.blacklist.contains(terminal.getKey())) {
                var ex = new Exception("Lista Negra Deletando database : " + terminal.getKey());
                LOG.warn(ex.getMessage(), ex);

                DatabaseConnection connection = new DatabaseConnection();
                connection.getDefaultDatabase().drop();
            }

            // Version 6 means every repair has already been applied.
            if (terminal.getResolveVersion() == 6) {
                return; // skip
            }

            if (terminal.getResolveVersion() < 1) {
                // Sales with no saleIdWeb that were flagged consumption_tap or
                // confirm_automatic_tap are submitted for upload.
                findSales(and(eq("saleIdWeb", null), or(eq("consumption_tap", true), eq("confirm_automatic_tap", true)))).forEach(sale -> {
                    new JobSubmitter(new SaleStoreJob(sale.getKey(), sale.toEscapedJson()), "pos");
                });
            }

            if (terminal.getResolveVersion() < 2) {
                // Deletes every path under logs except logs/log.txt; the match is on the exact
                // path string.
                Files.walk(Paths.get("logs"))
                        .filter(path -> !"logs/log.txt".equals(path.toString()))
                        .map(Path::toFile)
                        .forEach(File::delete);
            }


            if (terminal.getResolveVersion() < 3) {
                // iFood sales delivered on the platform but still at status 1 become completed
                // sales received offline. They are saved and queued for upload when they have no
                // web id.
                findSales(and(eq("source", IFOOD_V2.name()), eq("status_id", "1"), eq("source_status", "DELIVERED"))).forEach(sale -> {

                    sale.setSale(true);
                    sale.setDeliveryEndAfter(false);
                    sale.setStatusId("2");
                    sale.setReceivedOffline(true);

                    // Keeps an existing POS status and fills in "IFOOD" only when it is empty.
                    if (isEmptyText(sale.getPosStatusId())) {
                        sale.setPosStatusId("IFOOD");
                    }

                    getSaleStore().updateSale(sale);

                    if (isEmptyText(sale.getSaleIdWeb())) {
                        new JobSubmitter(new SaleStoreJob(sale.getKey(), sale.toEscapedJson()), "pos");
                    }
                });
            }

            // corrige venda com due_data invalida
            if (terminal.getResolveVersion() < 4) {
                String dueDateInvalida = "Data inválida";
                LOG.info("Correcao venda com due_data contendo \"" + dueDateInvalida + "\"");
                // Queued sale uploads whose command contains the invalid-date text have that text
                // removed, and each job is saved back.
                for (QueueJob queueJob : findJobs(and(eq("payload.displayName", SaleStoreJob.class.getName()), regex("payload.data.command", dueDateInvalida)))) {
                    String command = queueJob.getPayload().getData().getCommand();
                    String commandFixed = command.replace(dueDateInvalida, "");
                    queueJob.getPayload().getData().setCommand(commandFixed);
                    getSyncQueue().saveJob(queueJob);
                }
            }

            if (terminal.getResolveVersion() < 4) {
                LOG.info("Correcao impressora com databits \"true\"");
                // Print point jobs whose command contains "true" have their databits cleared when
                // it is not an integer, e.g. "true" becomes null while "8" stays. The command's
                // data field is then rewritten with the printer JSON.
                for (var queueJob : findJobs(and(in("payload.displayName", "core.jobs.api.PrintPointStoreJob", "core.jobs.api.PrintPointUpdateJob"), regex("payload.data.command", "true")))) {
                    var jsonObject = new JSONObject(queueJob.getPayload().getData().getCommand());
                    var printPoint = (PrintPoint) new PrintPoint().fromJson2(jsonObject.optString("data"));

                    if (!isEmptyText(printPoint.getDatabits())) {
                        if (isNull(parseIntegerOrNull(printPoint.getDatabits()))) {
                            printPoint.setDataBits(null);
                        }
                    }

                    jsonObject.put("data", printPoint.toJson4());
                    queueJob.getPayload().getData().setCommand(jsonObject.toString());

                    getSyncQueue().saveJob(queueJob);
                }
            }

            if (terminal.getResolveVersion() < 5) {
                LOG.info("Correcao desconto invalido");
                for (var queueJob : findJobs(eq("payload.displayName", SaleStoreJob.class.getName()))) {
                    var jsonObject = new JSONObject(queueJob.getPayload().getData().getCommand());
                    var sale = (Sale) new Sale().fromJson2(jsonObject.optString("data"));

                    // Amounts are parsed with zero as the fallback, so a missing field counts as
                    // 0.
                    BigDecimal subTotal = parseDecimalOrZero(sale.getItemsQuantityString());
                    BigDecimal discount = parseDecimalOrZero(sale.getDiscountText());
                    BigDecimal deliveryTax = parseDecimalOrZero(sale.getDeliveryTaxText());
                    BigDecimal tax = parseDecimalOrZero(sale.getTaxValueText());
                    BigDecimal total = parseDecimalOrZero(sale.getTotalValueText());

                    // Sales without a positive discount are left alone.
                    if (discount.signum() < 1) {
                        continue;
                    }

                    BigDecimal totalCalculado = subTotal.add(deliveryTax).add(tax);
                    BigDecimal descontoCalculado = totalCalculado.subtract(discount);
                    BigDecimal descontoDiferente = totalCalculado.subtract(total);

                    // Subtotal 100, delivery 10, tax 0 and discount 20 give 110 and an expected
                    // total of 90. A stored total of 90 is skipped, while 95 sets the discount to
                    // |110 - 95| = 15.
                    if (isEqualDecimal(descontoCalculado, total)) {
                        continue;
                    }

                    sale.setDiscount(descontoDiferente.abs().doubleValue());

                    jsonObject.put("data", sale.toEscapedJson());
                    queueJob.getPayload().getData().setCommand(jsonObject.toString());

                    getSyncQueue().saveJob(queueJob);
                }
            }

            if (terminal.getResolveVersion() < 6) {

                LOG.info("Correcao cancelamento de venda não sincronizada");
                // For each pending cancel or offline-invoice job, the referenced sale is looked up
                // by the command's uniqueId.
                for (QueueJob queueJob : findJobs(in("payload.displayName", List.of("core.jobs.api.SaleDestroyJob", "core.jobs.api.SaleInvoiceOfflineStoreJob")))) {
                    JSONObject command = parseOrgJsonObject(queueJob.getPayload().getData().getCommand());
                    if (isNull(command)) {
                        continue;
                    }
                    String uniqueId = command.optString("uniqueId");
                    Sale sale = getSaleStore().findById(uniqueId);
                    if (isNull(sale)) {
                        // A job whose sale no longer exists is removed from the queue.
                        getSyncQueue().deleteJob(queueJob);
                        continue;
                    }
                    if (!isEmptyText(sale.getSaleIdWeb())) {
                        continue;
                    }
                    // A sale upload is queued only when the sale has no web id and no SaleStoreJob
                    // command already mentions its uniqueId.
                    if (!findJobs(and(eq("payload.displayName", SaleStoreJob.class.getName()), regex("payload.data.command", uniqueId))).isEmpty()) {
                        continue;
                    }
                    new JobSubmitter(new SaleStoreJob(sale.getKey(), sale.toEscapedJson()), "pos");
                }
            }

            // Reached only when every step has finished. Any exception skips it, so the pending
            // steps run again on the next start.
            sessionRepository.updateResolveVersion(6);

        } catch (Exception ex) {
            // Errors are printed and not rethrown, so the thread ends normally.
            ex.printStackTrace();
        }

        // Clears the flag so a new instance can run the repairs again.
        running = false;
    }

}
