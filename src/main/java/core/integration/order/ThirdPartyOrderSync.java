/*
 * Sends orders to external production machines and prints per-item labels for them, through one
 * shared integration instance. send and performAction first copy the order with expanded products
 * and numbered cups, route its items to label queues by print point, then post a signed JSON
 * payload to every machine whose channels include the order's sale type. sendAsync posts the same
 * payload to the cancel route. onStatus records reported results in the kitchen display store. The
 * host field is shared state: sendRequest sets it before each post and getBaseUrl reads it, which
 * is why sendRequest is synchronized.
 */
package core.integration.order;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.system.FormatUtils;
import core.application.Application;
import core.config.model.Terminal;
import core.beerpass.net.Machine;
import core.invoice.model.AttributeOption;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.order2.Order;
import core.order2.OrderStatusHistory;
import core.printer.model.PrintPoint;
import core.data.mongo.AppDao;
import core.data.mongo.AppSessionDao;
import core.data.mongo.KdsRepository;
import core.data.mongo.PrintPointDao;
import core.data.mongo.SaleDao;
import core.integration2.BaseIntegration;
import core.integration2.Capability;
import core.integration2.IntegrationProvider;
import core.integration2.SaleActionIntegration;
import core.integration2.SaleNotifier;
import core.integration2.StatusListener;
import core.jobs.api.IntegrationSaleNotifyJob;
import core.jobs.api.KdsStoreJob;
import core.queue.JobSubmitter;
import core.receipt.LabelQueue;
import core.sync.runner.ThrowingJob;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThirdPartyOrderSync extends BaseIntegration implements StatusListener, SaleNotifier, SaleActionIntegration {
    private static ThirdPartyOrderSync instance;
    /**
     * Base64 logo cached by getBrandLogo; volatile so the unlocked first read sees a fully
     * published value.
     */
    private static volatile String logoData;
    private final AppDao sessionCache = new AppDao();
    private final PrintPointDao storeRegistry = new PrintPointDao();
    private final SaleDao orderConverter = new SaleDao();
    private String host;

    private ThirdPartyOrderSync() {
    }

    /**
     * Creates the instance lazily, checking again inside the lock so that two threads passing the
     * first null check still build only one.
     */
    public static ThirdPartyOrderSync getInstance() {
        if (instance == null) {
            synchronized (ThirdPartyOrderSync.class) {
                if (instance == null) instance = new ThirdPartyOrderSync();
            }
        }

        return instance;
    }

    /**
     * Runs on the print point's label queue and prints one LabelPrintJob per product flagged for
     * printing; unflagged products still count toward batch boundaries.
     */
    public void pushOrdersInBatches(String key, Sale order) {
        PrintPoint printPoint = storeRegistry.findById(key);
        LabelQueue.enqueue(printPoint, worker -> {
            int chunk = 15;
            int max = order.getProducts().size();

            // labels go out in batches of 15, with one pause after the first batch
            for (int i = 0; i < max; i += chunk) {
                int upper = Math.min(i + chunk, max);
                for (Product product : order.getProducts().subList(i, upper)) {
                    if (!product.isPrintLabel()) continue;
                    new LabelPrintJob(getSession(), order, Collections.singletonList(product), printPoint, null).execute();
                }

                // upper equals 15 only when the first batch is full, so a 40-item order pauses one
                // second after items 1 to 15 and not later, an order of exactly 15 pauses once,
                // and smaller orders never pause.
                if (upper == chunk) {
                    FormatUtils.sleepSeconds(1L);
                }
            }
        });
    }

    /**
     * Points each label queue at its print point, or at null when the point is missing or
     * disabled, so the queues follow the configuration after each session load.
     */
    public synchronized void refreshStoreStatus() {
        LabelQueue.queues().forEach((key, queue) -> {
            PrintPoint station = storeRegistry.findById(key);
            if (FormatUtils.isNull(station) || !station.isEnabled()) station = null;

            queue.setStation(station);
        });
    }

    @Override
    protected void loadSession() {
        super.loadSession();
        refreshStoreStatus();
    }

    @Override
    public void setIntegration(IntegrationProvider integration) {
        // loadSession also refreshes the queue stations; host is then reset to empty, and a
        // machine's address is only set per request in sendRequest.
        super.setIntegration(integration);
        loadSession();
        host = "";
    }

    @Override
    protected boolean isAuthenticated() {
        return false;
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=UTF-8");
        headers.put("system", "Third-CPServer");
        headers.put("version", "2.12.19");

        return headers;
    }

    @Override
    public String getBaseUrl() {
        // host comes from the latest sendRequest, so the URL changes with each machine posted to.
        return String.format("http://%s:19971/third/order/", host);
    }

    @Override
    public String endpoint(String route) {
        return route;
    }

    public synchronized JSONObject sendRequest(String route, Machine machine, Sale order) throws Exception {
        // A null machine leaves the host empty; setting host and posting under one lock keeps
        // concurrent calls from posting to each other's machine.
        host = FormatUtils.isNull(machine) ? "" : machine.getIp();
        return post(route, buildPayload(order));
    }

    private List<Machine> findMatchingConfigs(Sale order) {
        // Matches machines by sale type; when no machine lists the order's type the list is empty,
        // and notify and notifyAsync then post nothing and return true.
        return getSettings().getMachines()
                .stream()
                .filter(it -> it.getChannels().contains(order.getSaleType()))
                .collect(Collectors.toList());
    }

    private List<String> collectProductCodes(Sale order) {
        // The LinkedHashSet drops print point ids shared by several machines and keeps them in the
        // order they were first seen.
        Set<String> result = new LinkedHashSet<>();

        findMatchingConfigs(order).forEach(it -> result.addAll(it.getPrintPointIds()));

        return new ArrayList<>(result);
    }

    @Override
    public boolean notify(Sale order) throws Exception {
        // Every matching machine is tried even after a failure; only the last exception is kept,
        // and it is rethrown once all machines have been attempted.
        Exception saveEx = null;

        for (Machine machine : findMatchingConfigs(order)) {
            try {
                sendRequest("sync", machine, order);
            } catch (Exception e) {
                e.printStackTrace();
                saveEx = e;
            }
        }

        if (!FormatUtils.isNull(saveEx)) throw saveEx;
        return true;
    }

    @Override
    public boolean notifyAsync(Sale order) throws Exception {
        // Same failure handling as notify, but each machine gets the cancel route.
        Exception saveEx = null;

        for (Machine machine : findMatchingConfigs(order)) {
            try {
                sendRequest("cancel", machine, order);
            } catch (Exception e) {
                e.printStackTrace();
                saveEx = e;
            }
        }

        if (!FormatUtils.isNull(saveEx)) throw saveEx;
        return true;
    }

    @Override
    public Sale send(Sale saleOrder) {
        // Labels are queued before any machine is notified, so a failed post does not stop
        // printing.
        Sale order = prepareOrder(saleOrder);

        syncByCategory(collectProductCodes(order), order);

        try {
            // notify only returns true or throws, so the async notification job below is submitted
            // only after a machine post failed.
            if (notify(order)) return saleOrder;
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifySaleAsync(order);
        return saleOrder;
    }

    @Override
    public Sale sendAsync(Sale saleOrder) throws Exception {
        Sale order = prepareOrder(saleOrder);

        // The async notification job is submitted even when a cancel post throws, and the
        // exception still reaches the caller afterwards.
        try {
            notifyAsync(order);
        } finally {
            notifySaleAsync(order);
        }

        return saleOrder;
    }

    @Override
    public void onStatus(String data, boolean success) throws Exception {
        // Only the text before the first comma is used as the key; data with no comma is used
        // whole.
        String key = data.split(",")[0];
        ThrowingJob.run(() -> {
            KdsRepository kdsRepository = new KdsRepository();

            Order order = kdsRepository.findByLooseOriginId(key);
            // On failure the order is looked up, but nothing is changed or saved.
            if (!success) return;

            OrderStatusHistory history = new OrderStatusHistory();
            // An active order is recorded as concluded and any other order as notified.
            history.setStatus(order.isActive() ? "CONCLUDED" : "NOTIFIED");
            history.refreshCreatedAt();

            order.getHistory().add(history);

            // The order's own status moves only when isPendingNotification accepts the new one;
            // the same check goes to addHistory so that the stored record agrees.
            if (order.isPendingNotification(history.getStatus())) {
                order.setStatus(history.getStatus());
            }

            order.setUpdatedAt(history.getCreatedAt());

            kdsRepository.addHistory(
                    order.getKey(),
                    history,
                    order.isPendingNotification(history.getStatus())
            );

            // Finished orders are also handed to a store job on the "pos" queue.
            if (order.isFinished()) {
                new JobSubmitter(new KdsStoreJob(order.getKey(), order.toJson4()), "pos");
            }

            order.sendStatusEvent(null);
        });
    }

    private void notifySaleAsync(Sale sale) {
        IntegrationSaleNotifyJob job = new IntegrationSaleNotifyJob(
                getName(),
                Capability.ASYNC_SALE_NOTIFY.name(),
                sale.toJsonString(true)
        );

        new JobSubmitter(job, "integration");
    }

    @Override
    public void performAction(Sale sale) throws Exception {
        // Reloads the sale by key so that the stored version, not the argument, is printed and
        // posted; notify failures are only logged here.
        Sale order = prepareOrder(this.orderConverter.findById(sale.getKey()));

        syncByCategory(collectProductCodes(order), order);

        try {
            notify(order);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Sale prepareOrder(Sale order) {
        // Works on a copy so the caller's sale keeps its combos and original products; cups are
        // numbered from 1 in product order, so three expanded items get 1, 2 and 3.
        Sale data = (Sale) order.copy();
        data.setProducts(order.copyExpandedProducts());
        data.getCombos().clear();

        for (int i = 0; i < data.getProducts().size(); i++) {
            data.getProducts().get(i).setCupNumber(i + 1);
        }

        return data;
    }

    private JSONObject buildPayload(Sale order) {
        JSONObject node = new JSONObject();
        node.put("orderId", order.getKey());
        node.put("shopCode", getSettings().getShopCode());
        node.put("orderTime", order.getSaleEnd());
        node.put("channelName", order.getSaleType());
        node.put("takeNo", order.getNumber());

        JSONArray array = new JSONArray();

        for (Product item : order.getProducts()) {
            JSONObject product = new JSONObject();
            product.put("productCode", item.getProductCode());
            product.put("cupNum", item.getCupNumber());

            // The options of all attributes are pooled so that each code pattern is searched
            // across the whole item.
            List<AttributeOption> elements = new ArrayList<>();

            item.getAttributes().forEach(it -> elements.addAll(it.getOptions()));

            // Each field takes the first pooled option whose whole code matches: "C0" plus one
            // digit here, and "T0" or "W0" plus two digits below; Pattern.matches needs a full
            // match, so "C012" is not taken as a cup code.
            AttributeOption cup = findItemByPattern(elements, "C0\\d");
            if (!FormatUtils.isNull(cup)) {
                product.put("cupCode", cup.getCode());
            }

            AttributeOption syrupQuantity = findItemByPattern(elements, "T0\\d\\d");
            if (!FormatUtils.isNull(syrupQuantity)) {
                product.put("sugar", syrupQuantity.getCode());
            }

            AttributeOption temperature = findItemByPattern(elements, "W0\\d\\d");
            if (!FormatUtils.isNull(temperature)) {
                product.put("temp", temperature.getCode());
            }

            // Counts every pooled option flagged as modifying production parameters, duplicates
            // included.
            long extraCount = elements.stream().filter(AttributeOption::isModifiesProductionParameters).count();
            product.put("extraQty", extraCount);

            array.put(product);
        }

        node.put("detailList", array);
        // The signature is computed over the payload before "sign" is added, so it never covers
        // itself.
        node.put("sign", buildSignature(node));

        return node;
    }

    private AttributeOption findItemByPattern(List<AttributeOption> list, String pattern) {
        // Options with empty codes are skipped before matching, and null is returned when none
        // match.
        return list.stream()
                .filter(it -> !FormatUtils.isEmptyText(it.getCode()) && Pattern.matches(pattern, it.getCode()))
                .findFirst()
                .orElse(null);
    }

    private boolean syncByCategory(List<String> codes, Sale order) {
        boolean success = false;
        Application application = sessionCache.findOrNew(order.getAppId());
        // Products and combos are cleared on this base copy, and each target below gets its own
        // copy holding only its items.
        Sale orderData = (Sale) order.copy();
        orderData.setProducts((List<Product>) null);
        orderData.setCombos((List) null);

        List<String> ignored = new ArrayList<>();
        // groupItemsByCategory fills ignored with the resolved keys in first-seen order, and that
        // list sets the order in which targets are queued here.
        Map<String, List<Product>> entries = groupItemsByCategory(codes, order, application, ignored);

        for (String it : ignored) {
            String key = application.resolveRedirect(it);

            List<Product> items = entries.get(key);
            // Targets with no items are skipped; success becomes true once at least one batch has
            // been queued.
            if (FormatUtils.isNull(items) || items.isEmpty()) continue;
            success = true;

            Sale data = (Sale) orderData.copy();
            data.setProducts(items);
            pushOrdersInBatches(key, data);
        }

        return success;
    }

    private Map<String, List<Product>> groupItemsByCategory(List<String> codes, Sale order, Application application, List<String> ignored) {
        Map<String, List<Product>> entries = new HashMap<>();

        // Without machine print point codes, each item goes to every print point it lists after
        // redirect resolution, so an item listed on two points is printed on both.
        if (FormatUtils.isNull(codes) || codes.isEmpty()) {
            for (Product item : order.getProducts()) {
                if (item.getPrintPoints().isEmpty()) continue;

                for (String it : item.getPrintPoints()) {
                    String key = application.resolveRedirect(it);

                    List<Product> items = !entries.containsKey(key) ? new ArrayList<>() : entries.get(key);

                    items.add(item);

                    entries.put(key, items);
                    if (!ignored.contains(key)) ignored.add(key);
                }
            }

            return entries;
        }

        // With codes, every resolved target receives the whole product list, and codes that
        // redirect to a key already seen are skipped.
        for (String it : codes) {
            String key = application.resolveRedirect(it);
            if (ignored.contains(key)) continue;

            entries.put(key, order.getProducts());
            if (!ignored.contains(key)) ignored.add(key);
        }

        return entries;
    }

    // Recursively orders the keys of an object, including objects inside arrays
    public JsonObject sortKeys(JsonObject object) {
        // TreeMap orders the keys in natural String order.
        Map<String, JsonElement> map = new TreeMap<>();

        for (String key : object.keySet()) {
            JsonElement element = object.get(key);
            if (element.isJsonObject()) {
                map.put(key, sortKeys(element.getAsJsonObject()));
                continue;
            }

            if (!element.isJsonArray()) {
                map.put(key, element);
                continue;
            }

            // Arrays keep their element order; only objects inside them are re-sorted, and nested
            // arrays are copied as they are.
            JsonArray array = new JsonArray();
            element.getAsJsonArray().forEach(it -> {
                if (!it.isJsonObject()) {
                    array.add(it);
                    return;
                }

                array.add(sortKeys(it.getAsJsonObject()));
            });

            map.put(key, array);
        }

        JsonObject node = new JsonObject();
        map.forEach(node::add);

        return node;
    }

    // Signs the key-sorted "key=value" pairs joined with '&'
    public String buildSignature(JSONObject jpf) {
        // The payload goes through a JSON text round trip into Gson so that sortKeys can reorder
        // it.
        String crypto = sortKeys(FormatUtils.parseJsonObject(jpf.toString()))
                .entrySet()
                .stream()
                .map(entry -> {
                    JsonElement value = entry.getValue();

                    // Primitive values are written raw, so strings appear without quotes, while
                    // arrays and objects appear as JSON text; {"b":1,"a":"x"} becomes "a=x&b=1"
                    // before hashing.
                    return entry.getKey() + "=" + (value.isJsonPrimitive() ? value.getAsString() : value);
                })
                .collect(Collectors.joining("&"));

        // The signature is the MD5 hex digest of that string, upper-cased.
        return FormatUtils.md5Hex(crypto).toUpperCase();
    }

    public static boolean isBrandEnabled() {
        // True when the session store holds an entry under the brand's name.
        return !FormatUtils.isNull(new AppSessionDao().findItemByName("MIXUE"));
    }

    public static boolean hasBrandChannel(Terminal terminal) {
        // Compares each integration's key2 with the brand's name, ignoring case.
        return terminal.getGeneralDetails().getIntegrations().stream().anyMatch(it -> "MIXUE".equalsIgnoreCase(it.getKey2()));
    }

    public static String getBrandLogo(Terminal terminal) {
        // Terminals without the brand integration get null and never trigger the image load.
        if (!hasBrandChannel(terminal)) return null;

        // Once the logo is cached it is returned without taking the lock; the second check inside
        // the lock stops two threads from both decoding it.
        String data = logoData;
        if (data != null) return data;

        synchronized (ThirdPartyOrderSync.class) {
            if (logoData != null) return logoData;

            try {
                BufferedImage image = ImageIO.read(ClassLoader.getSystemResource("mixue.png"));
                // A missing image returns null without caching anything, so the next call tries
                // again.
                if (image == null) return null;

                logoData = FormatUtils.imageToBase64Bmp(image);
                image.flush();

                return logoData;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
