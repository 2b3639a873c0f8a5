package core.maintenance;

import core.data.mongo.CustomerServiceWaveDao;
import core.data.mongo.KdsRepository;
import core.data.mongo.PrintLogDao;
import core.data.mongo.StockSupplyItemDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Limpeza, na partida do servidor, dos dados locais de trabalho que já expiraram: registros de impressão com mais
 * de um dia, pedidos finalizados no KDS, chamadas de atendimento já lidas e itens de reposição vencidos ou excluídos.
 */
public class CacheCleanupThread extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger("cleanup");

    public CacheCleanupThread() {
        start();
    }

    @Override
    public void run() {
        try {
            LOG.info("Iniciando limpeza do cache local");
            new PrintLogDao().deleteOlderThanOneDay();
            new KdsRepository().purgeOldFinishedOrders();
            new CustomerServiceWaveDao().purgeOldReads();
            new StockSupplyItemDao().purgeStale();
        } catch (Exception ex) {
            LOG.warn(ex.getMessage(), ex);
        }
    }
}
