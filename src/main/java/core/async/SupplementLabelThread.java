/*
 * Prints supplement labels for a voucher's products on its print point. printLabels rejects
 * vouchers with no product flag unless forced, then requires an active point that supports labels.
 * It then queues, through LabelQueue, a job that expands products into units and prints them in
 * chunks. run calls it unforced and ignores the response.
 */
package core.async;

import app.system.FormatUtils;
import core.config.model.Terminal;
import core.printer.model.PrintPoint;
import core.invoice.model.Product;
import core.model.stock.Voucher;
import core.data.mongo.AppSessionDao;
import core.data.mongo.PrintPointDao;
import core.messaging.Response;
import core.receipt.LabelQueue;
import core.receipt.LabelSupplyPrint;
import functional.Action;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SupplementLabelThread extends Thread {

    private Socket socket;
    private final Voucher voucher;

    public SupplementLabelThread(Voucher voucher) {
        this.voucher = voucher;
    }

    public SupplementLabelThread setSocket(Socket socket) {
        this.socket = socket;

        return this;
    }

    @Override
    public void run() {
        printLabels(false);
    }

    public Response printLabels(boolean forcePrint) {
        Terminal settings = new AppSessionDao().findCurrent();
        if (!voucher.hasAnyProductFlag() && !forcePrint) {
            return new Response(409, "Item não habilitado para impressão de etiqueta");
        }

        PrintPoint printPoint = new PrintPointDao().findActive(voucher.getPrintPointId());

        if (printPoint == null) {
            return new Response(400, "print point not found");
        }

        if (!printPoint.isLabelSupported()) {
            return new Response(409, "Fabricante [" + printPoint.getManufacturer() + "] inválido para impressão.");
        }

        runLabelJob(printPoint, () -> {
            // Fifteen entries per chunk, counting entries whose labels are later skipped.
            int chuckSize = 15;
            List<Product> products = new ArrayList<>();

            for (Product product : voucher.getProducts()) {
                // The copy has its consumption coupons cleared, so the originals in the voucher
                // stay unchanged.
                Product copy = (Product) product.copy();
                copy.setConsumptionCoupons(null);
                copy.normalizeAttributes();

                double amount = Double.parseDouble(copy.getAmountText());
                // For a whole amount, the same copy object is added once per unit after its amount
                // is set to "1": amount 3 adds that one object three times, and 0 adds nothing. A
                // fractional amount is added once with its amount kept.
                if (amount == Math.floor(amount)) {
                    for (int i = 0; i < amount; i++) {
                        copy.setAmountText("1");
                        products.add(copy);
                    }
                } else {
                    products.add(copy);
                }
            }

            int index = 0;
            int size = products.size();

            // labels go out in chunks, with a pause after the first one
            while (index < size) {
                int end = Math.min(index + chuckSize, size);
                List<Product> labelItems = products.subList(index, end);

                for (Product product : labelItems) {
                    if (!product.isPrintLabel()) {
                        continue;
                    }
                    new LabelSupplyPrint(settings, voucher, product, printPoint, forcePrint, socket).execute();
                }

                index = end;

                // index equals 15 only after the first chunk, so 40 entries print as 0–15, a
                // one-second pause, then 15–30 and 30–40 with no further pause. With 15 entries or
                // fewer there is never a pause, except that exactly 15 entries still pause once
                // after the last chunk.
                if (index == chuckSize) {
                    FormatUtils.sleepSeconds(1L);
                }
            }
        });
        return new Response(200, "Imprimindo etiqueta para suplemento.");
    }

    /**
     * Wraps the Action as the queue's callback and ignores the value the queue passes in.
     */
    public void runLabelJob(PrintPoint printPoint, Action function) {
        LabelQueue.enqueue(printPoint, n -> function.accept());
    }
}
