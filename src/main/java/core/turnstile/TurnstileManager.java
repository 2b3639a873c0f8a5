/*
 * Connects orders to turnstile hardware through a lazily built singleton. It connects a driver for
 * each stored turnstile config, then pushes the codes of canceled or sold orders, left-padded to a
 * configured length, to the first driver. Each getInstance call retries connecting while no driver
 * is held. Static helpers let order events add or remove a single code. Drivers call back into
 * isAllowed for access checks and, when card sync is on, into a listener that upserts card
 * records.
 */
package core.turnstile;

import app.system.FormatUtils;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.TurnstileCardDao;
import core.data.mongo.TurnstileDao;
import core.kds.model.PosOrderFilter;
import core.model2.Turnstile;
import core.model2.TurnstileCard;
import core.order.Order;
import telviza.TurnstileDriver;
import telviza.TurnstileVendor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TurnstileManager {
    private static final Logger log = LoggerFactory.getLogger("turnstile");

    private static TurnstileManager instance = null;

    /**
     * Drivers in connection order; only index 0 receives order codes.
     */
    private List<TurnstileDriver> terminals;
    /**
     * Config of the first connected turnstile; supplies the pad length and the card-sync settings.
     */
    private Turnstile activeConfig;
    private CustomerServiceDao store;
    private TurnstileCardDao sender;

    private TurnstileManager() {
        this.terminals = new ArrayList();
    }

    public static synchronized TurnstileManager getInstance() {
        if (instance == null)
            synchronized (TurnstileManager.class) {
                if (instance == null)
                    instance = new TurnstileManager();
            }
        // Runs on every call but returns at once when a driver is already held.
        instance.connectTerminals();
        return instance;
    }

    public static boolean hasTerminal() {
        TurnstileManager manager = getInstance();
        return (!FormatUtils.isNull(manager) && !FormatUtils.isNull(manager.getTerminal()));
    }

    public static void flushIfEnabled() {
        if (!hasTerminal()) {
            return;
        }
        getInstance().flushPending();
    }

    public static void reset() {
        if (!FormatUtils.isNull(instance)) {
            // Emptying the list makes the getInstance call inside flushIfEnabled reconnect and
            // resync.
            instance.terminals = new ArrayList<>();
        }
        flushIfEnabled();
    }

    public static void addEntry(Order order) {
        try {
            // Only unique orders map to a turnstile code; other orders are ignored.
            if (!order.isUnique()) return;
            if (!hasTerminal()) return;
            getInstance().sendEntry(order);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    public static void removeEntry(Order order) {
        try {
            if (!order.isUnique()) return;
            if (!hasTerminal()) return;
            getInstance().deleteEntry(order);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    public TurnstileDriver getTerminal() {
        if (FormatUtils.isNull(this.terminals) || this.terminals.isEmpty()) {
            return null;
        }
        return this.terminals.get(0);
    }

    protected void connectTerminals() {
        if (!FormatUtils.isNull(getTerminal())) {
            return;
        }
        try {
            TurnstileDriver driver = null;
            Turnstile turnstileEntry = null;
            TurnstileVendor[] allVendors = TurnstileVendor.values();
            int length = allVendors.length;
            // The first vendor whose driver reports ready is kept, but it is used only when no
            // stored config yields a driver.
            for (int i = 0; i < length; i++) {
                TurnstileVendor vendor = allVendors[i];
                TurnstileDriver candidate = TurnstileVendor.create(vendor.name());
                if (candidate.isReady()) {
                    driver = candidate;
                    break;
                }
            }

            // Each stored config builds its own driver, replacing the probed one; listeners and
            // the access check are attached before start2.
            for (Turnstile config : (new TurnstileDao()).findAll2()) {
                String manufacturer = config.getManufacturer();
                driver = TurnstileVendor.create(manufacturer);
                turnstileEntry = config;
                String ip = config.getIp();
                Integer port = config.getPort();
                boolean safe = config.isHasSafe();
                driver.setErrorListener((BiConsumer<String, Exception>) log::error);
                driver.setMessageListener((Consumer<String>) log::info);
                log.info("iniciando comunicacao com a catraca [" + manufacturer + "] " + (!FormatUtils.isEmptyText(ip) ? (ip + (!FormatUtils.isNull(port) ? (":" + port) : "")) : ""));
                driver.setAccessChecker((Function<String, Boolean>) this::isAllowed);
                driver.start2(ip, port, safe);
                // Only the first config added becomes the active one.
                if (this.terminals.isEmpty()) this.activeConfig = turnstileEntry;
                this.terminals.add(driver);
            }

            // Stays null when no config is stored.
            if (FormatUtils.isNull(this.activeConfig)) {
                this.activeConfig = turnstileEntry;
            }
            // With no ready vendor and no config there is nothing to connect or sync.
            if (FormatUtils.isNull(driver)) {
                return;
            }
            if (this.terminals.isEmpty()) this.terminals.add(driver);
            // Pushes the full key list once after connecting.
            syncAllEntries();
        } catch (Exception e) {
            // A failure part way leaves whatever drivers were already added in the list.
            log.warn(e.getMessage(), e);
        }
    }

    public void sendEntry(Order entry) throws Exception {
        // Removes the order's key from the driver; addEntry calls this.
        getTerminal().remove(toKey(entry));
    }

    private void deleteEntry(Order entry) throws Exception {
        // Adds the order's key to the driver; removeEntry calls this.
        getTerminal().add(toKey(entry));
    }

    public void sendEntries(List<Order> entries) throws Exception {
        List<String> keys = entries.stream()
                .filter(Order::isUnique)
                .map(this::toKey)
                .collect(Collectors.toList());
        // The whole key list is handed to the driver in one call, even when it is empty.
        getTerminal().replaceAll2(keys);
    }

    public void flushPending() {
        // Card sync needs an active config with syncCards enabled.
        if (FormatUtils.isNull(getActiveConfig()) || !getActiveConfig().isSyncCards()) {
            return;
        }
        // Only registers the listener; a record is written each time the driver reports a card,
        // keyed by the active config and upserted.
        getTerminal().setSyncListener((code, raw) -> {
            TurnstileCard record = new TurnstileCard();
            record.setTurnstileUniqueId(getActiveConfig().getKey());
            record.setManufacturer(getActiveConfig().getManufacturer());
            record.setCard(FormatUtils.normalizeKey(code));
            record.setReferences(raw);
            record.touchUpdatedAt();
            getSender().upsert2(record);
        });
    }

    /**
     * Checks configs with card sync in stored order and returns the first card matching the
     * reference for that manufacturer, or null.
     */
    public static TurnstileCard findRecord(String cardNumber) {
        TurnstileCardDao senderDao = new TurnstileCardDao();
        List<Turnstile> turnstileConfigs = (new TurnstileDao()).findAll2();
        for (Turnstile config : turnstileConfigs) {
            if (!config.isSyncCards()) {
                continue;
            }
            TurnstileCard card = senderDao.findOneByReference(cardNumber, config.getManufacturer());
            if (!FormatUtils.isNull(card)) {
                return card;
            }
        }
        return null;
    }

    /**
     * Same search, but it gathers matches from every syncing config and returns an empty list when
     * none match.
     */
    public static List<TurnstileCard> findRecords(String cardNumber) {
        List<TurnstileCard> collected = new ArrayList();
        TurnstileCardDao senderDao = new TurnstileCardDao();
        List<Turnstile> turnstileConfigs = (new TurnstileDao()).findAll2();
        for (Turnstile config : turnstileConfigs) {
            if (!config.isSyncCards()) {
                continue;
            }
            collected.addAll(senderDao.listByReference(cardNumber, config.getManufacturer()));
        }
        return collected;
    }

    private CustomerServiceDao getStore() {
        // Created on first use, then reused.
        if (FormatUtils.isNull(this.store)) {
            this.store = new CustomerServiceDao();
        }
        return this.store;
    }

    private TurnstileCardDao getSender() {
        if (FormatUtils.isNull(this.sender)) {
            this.sender = new TurnstileCardDao();
        }
        return this.sender;
    }

    public Turnstile getActiveConfig() {
        return this.activeConfig;
    }

    // sends every key that belongs only to canceled or sold orders
    public void syncAllEntries() throws Exception {
        // Orders are split into closed ones, either canceled or sold, and open ones.
        Set<Order> candidateSet = new HashSet();
        Set<Order> activeOrders = new HashSet();
        (new ArrayList<>(getStore().findAllByFilter(new PosOrderFilter())))
                .forEach(order -> {
                    if (order.isCanceled() || order.getSale() != null) {
                        candidateSet.add(order);
                    } else {
                        activeOrders.add(order);
                    }
                });

        List<Order> uniqueEntries = new ArrayList();
        candidateSet.forEach(order -> {
            // A closed order's key is dropped when an open order shares it; e.g. canceled code 12
            // and open code 12 means 12 is not sent, and repeated closed keys are sent once.
            if (activeOrders.stream().anyMatch(other -> toKey(order).equals(toKey(other)))) {
                return;
            }
            if (uniqueEntries.stream().anyMatch(other -> toKey(order).equals(toKey(other)))) {
                return;
            }
            uniqueEntries.add(order);
        });
        sendEntries(uniqueEntries);
    }

    public boolean isAllowed(String code) {
        PosOrderFilter filter = new PosOrderFilter();
        filter.setSearch(code);
        List<Order> matchingOrders = getStore().findAllByFilter(filter);
        // Access is allowed when no search result is an open order whose raw code equals this one;
        // note it compares getCode, not the padded key.
        return matchingOrders
                .stream()
                .noneMatch(order ->
                        code.equals(order.getCode()) &&
                                !order.isCanceled() &&
                                FormatUtils.isEmptyText(order.getSale()));
    }

    // left-pads the order code with zeros up to the configured length
    private String toKey(Order order) {
        StringBuilder builder = new StringBuilder(order.getNormalizeCode());
        if (!FormatUtils.isNull(getActiveConfig()) && !FormatUtils.isNull(getActiveConfig().getAmountCommand())) {
            // Example: normalized code 42 with amountCommand 5 gives 00042; longer codes are
            // unchanged, and no padding happens without an active config or length.
            while (builder.length() < getActiveConfig().getAmountCommand()) {
                builder.insert(0, '0');
            }
        }
        return builder.toString();
    }
}
