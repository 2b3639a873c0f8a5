/*
 * Groups a sale's products and combos by print point and hands each group to printOrder, which
 * subclasses override along with getItems, getComplements and getPointCode. printPending routes
 * items first and complements second into itemsByPoint, complementsByPoint and a shared list of
 * point keys, then prints one order per key. Items and combos marked split-per-unit are not
 * grouped: they are printed one unit at a time while routing is still running. Every key passes
 * through storeConfig.resolveRedirect, so a subclass must set storeConfig before printPending is
 * called. Print points are fetched through resolvePoint, which fills pointCache, and
 * printPending's response depends on that cache.
 */
package core.async;

import core.application.Application;
import core.printer.model.PrintPoint;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.data.mongo.PrintPointDao;
import core.messaging.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseOrderPrintThread extends Thread {

    /**
     * When true, the point returned by getPointCode is printed like any other point instead of
     * being skipped.
     */
    public boolean forcePrint;
    private final PrintPointDao pointLookup = new PrintPointDao();
    /**
     * Keyed by the redirected point key and filled by resolvePoint and cachePoint; printPending
     * reports success whenever this holds any entry.
     */
    private final Map<String, PrintPoint> pointCache = new HashMap<>();

    /**
     * Point key to the products grouped for that point; entries build up across routeItems calls,
     * including the repeated calls made for combos.
     */
    private final Map<String, List<Product>> itemsByPoint = new HashMap<>();
    private final Map<String, List<Combo>> complementsByPoint = new HashMap<>();

    protected Application storeConfig;

    /**
     * Package-private constructor, so instances are built only by subclasses in this package.
     */
    BaseOrderPrintThread() {

    }

    public void setForcePrint(boolean forcePrint) {
        this.forcePrint = forcePrint;
    }

    /**
     * The first print point stored under a key is kept; later calls with the same key change
     * nothing.
     */
    void cachePoint(String pointKey, PrintPoint pp) {
        if (!pointCache.containsKey(pointKey)) {
            pointCache.put(pointKey, pp);
        }
    }

    /**
     * The base returns null, so the equals checks against it never match and no point is skipped.
     */
    String getPointCode() {
        return null;
    }

    /**
     * Does nothing in the base class. Either list may be null: the dispatch methods pass null for
     * the kind they do not print, and printPending passes map lookups that return null for a point
     * with no entries of that kind.
     */
    void printOrder(PrintPoint pp, List<Product> products, List<Combo> complements) {
    }

    List<Product> getItems() {
        return new ArrayList<>();
    }

    List<Combo> getComplements() {
        return new ArrayList<>();
    }

    /**
     * Calls routeItems with null so it reads getItems; routeComplements runs afterwards and can
     * add more product groups and keys to the same list. Keys keep the order in which they were
     * first seen.
     */
    public Response printPending() {
        List<String> pointList = new ArrayList<>();

        routeItems(pointList, null);
        routeComplements(pointList);

        for (String pointKey : pointList) {
            // The keys in pointList were already redirected during routing; they are redirected
            // again here, and the result is also the key used for the map lookups below.
            pointKey = storeConfig.resolveRedirect(pointKey);

            if (!forcePrint && pointKey.equals(getPointCode())) {
                continue;
            }

            // A point that is missing, or whose manufacturer is unsupported, is skipped silently;
            // its groups are not printed.
            PrintPoint pp = resolvePoint(pointKey);
            if (pp == null || !pp.isSupported()) {
                continue;
            }

            this.printOrder(
                    pp,
                    itemsByPoint.get(pointKey),
                    complementsByPoint.get(pointKey)
            );
        }

        // The result depends only on whether any print point was found, not on how many orders
        // were printed. A sale with no routed points returns 409 unless a subclass stored a point
        // through cachePoint.
        if (!pointCache.isEmpty()) {
            return new Response(200, "Imprimindo pedido.");
        } else {
            return new Response(409, "Pedido sem ponto de impressão configurado.");
        }
    }

    /**
     * A null products argument means the subclass's items; routeComplements passes a combo's own
     * products instead.
     */
    private void routeItems(List<String> pointList, List<Product> products) {
        List<Product> sourceItems = products;
        if (sourceItems == null) {
            sourceItems = getItems();
        }

        for (Product item : sourceItems) {
            // Items without print points are not routed anywhere.
            if (item.getPrintPoints().isEmpty()) {
                continue;
            }

            if (item.isSplitPerUnit()) {
                this.routeItem(item);
            } else {
                // An item is added once for each of its points, so two points that redirect to the
                // same key put the item into that group twice.
                for (String point : item.getPrintPoints()) {
                    String pointKey = storeConfig.resolveRedirect(point);
                    List<Product> list;
                    if (!itemsByPoint.containsKey(pointKey)) {
                        list = new ArrayList<>();
                    } else {
                        list = itemsByPoint.get(pointKey);
                    }
                    list.add(item);
                    // Needed only when the list is new; for an existing key it stores the same
                    // list again.
                    itemsByPoint.put(pointKey, list);
                    if (!pointList.contains(pointKey)) {
                        pointList.add(pointKey);
                    }
                }
            }
        }
    }

    private void routeComplements(List<String> pointList) {
        for (Combo complement : getComplements()) {
            if (complement.getPrintPoints().isEmpty()) {
                // without own print points, the combo's products are routed once per unit
                double amount = Double.parseDouble(complement.getAmountText());
                if (amount == Math.floor(amount)) {
                    for (int i = 0; i < amount; i++) {
                        routeItems(pointList, complement.getProducts());
                    }
                } else {
                    routeItems(pointList, complement.getProducts());
                }
                continue;
            }

            if (complement.isSplitPerUnit()) {
                // Split-per-unit combos print right away through routeComplement and never enter
                // complementsByPoint.
                this.routeComplement(complement);
            } else {
                for (String point : complement.getPrintPoints()) {
                    String pointKey = storeConfig.resolveRedirect(point);
                    List<Combo> list;
                    if (!complementsByPoint.containsKey(pointKey)) {
                        list = new ArrayList<>();
                    } else {
                        list = complementsByPoint.get(pointKey);
                    }
                    list.add(complement);
                    complementsByPoint.put(pointKey, list);
                    if (!pointList.contains(pointKey)) {
                        pointList.add(pointKey);
                    }
                }
            }
        }
    }

    /**
     * A whole amount prints one copy per unit. Each copy is rebuilt from the item's JSON, gets
     * amount "1" and only the observation at its own index. For example, amount 3 with two
     * observations gives copies holding the first observation, the second, and none. An amount of
     * 0 prints nothing. A fractional amount prints the original item once with all its
     * observations.
     */
    private void routeItem(Product item) {
        double amount = Double.parseDouble(item.getAmountText());
        if (amount == Math.floor(amount)) {
            for (int i = 0; i < amount; i++) {
                Product copy = (Product) new Product().fromJson2(item.toJson4());
                copy.setAmountText("1");

                List<String> observations = new ArrayList<>();
                if (item.getObservations().size() > i) {
                    observations.add(item.getObservations().get(i));
                }

                copy.setObservations(observations);

                this.dispatchItem(copy);
            }
        } else {
            this.dispatchItem(item);
        }
    }

    /**
     * Applies the same skip rules as printPending: the customer point unless forced, then missing
     * or unsupported points. Each point gets a one-item order with no complements.
     */
    private void dispatchItem(Product item) {
        for (String point : item.getPrintPoints()) {
            String pointKey = storeConfig.resolveRedirect(point);
            if (!forcePrint && pointKey.equals(getPointCode())) {
                continue;
            }

            PrintPoint pp = resolvePoint(pointKey);
            if (pp == null || !pp.isSupported()) {
                continue;
            }
            List<Product> list = new ArrayList<>();
            list.add(item);

            printOrder(pp, list, null);
        }
    }

    /**
     * Unlike routeItem, no copy is made: the caller's combo has its amount text set to "1", and
     * that same object is dispatched once per unit. The loop bound is read before this change, so
     * amount 2 still dispatches twice.
     */
    private void routeComplement(Combo item) {
        double amount = Double.parseDouble(item.getAmountText());
        if (amount == Math.floor(amount)) {
            for (int i = 0; i < amount; i++) {
                item.setAmountText("1");
                this.dispatchComplement(item);
            }
        } else {
            this.dispatchComplement(item);
        }
    }

    private void dispatchComplement(Combo item) {
        for (String point : item.getPrintPoints()) {
            String pointKey = storeConfig.resolveRedirect(point);
            if (!forcePrint && pointKey.equals(getPointCode())) {
                continue;
            }

            PrintPoint pp = resolvePoint(pointKey);
            if (pp == null || !pp.isSupported()) {
                continue;
            }
            List<Combo> list = new ArrayList<>();
            list.add(item);

            printOrder(pp, null, list);
        }
    }

    /**
     * A cache hit is returned even if that point is unsupported. A lookup that returns null is not
     * cached, so the next request for that key queries findActive again.
     */
    private PrintPoint resolvePoint(String pointKey) {
        PrintPoint pp;
        if (pointCache.containsKey(pointKey)) {
            pp = pointCache.get(pointKey);
        } else {
            pp = pointLookup.findActive(pointKey);
            if (pp != null) {
                pointCache.put(pointKey, pp);
            }
        }

        return pp;
    }
}
