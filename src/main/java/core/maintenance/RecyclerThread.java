package core.maintenance;

import core.data.mongo.CustomerServiceDao;
import core.data.mongo.KdsRepository;
import core.data.mongo.PointOfSaleRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Libera da base local os registros que a nuvem já guarda: caixas fechados e enviados (com as suas vendas),
 * atendimentos e pedidos do KDS já enviados.
 */
public class RecyclerThread extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger("recycler");

    public RecyclerThread() {
        start();
    }

    @Override
    public void run() {
        try {
            LOG.info("Removendo registros ja enviados a nuvem");
            new PointOfSaleRepository().removeExpiredPosStatuses();
            new CustomerServiceDao().clearOldWebIds();
            new KdsRepository().purgeOldSentOrders();
        } catch (Exception ex) {
            LOG.warn(ex.getMessage(), ex);
        }
    }
}
