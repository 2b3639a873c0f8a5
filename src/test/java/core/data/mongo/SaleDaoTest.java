package core.data.mongo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import config.AppConfig;
import core.invoice.model.Sale;
import core.kds.model.SaleFilter;
import core.maintenance.DatabaseConnection;
import de.bwaldvogel.mongo.MongoServer;
import mongo.MongoStandIn;

// Sales kept in MongoDB (the stand-in, started here on a free port) through SaleDao
class SaleDaoTest {

    private static MongoServer server;
    private final SaleDao dao = new SaleDao();

    @BeforeAll
    static void startDatabase() {
        server = MongoStandIn.start("127.0.0.1", 0);
        AppConfig.dbHost = "127.0.0.1";
        AppConfig.dbPort = server.getLocalAddress().getPort();
    }

    @AfterAll
    static void stopDatabase() {
        server.shutdownNow();
    }

    @BeforeEach
    void emptyDatabase() {
        new DatabaseConnection().getDefaultDatabase().drop();
    }

    @Test
    void savedSaleIsReadBackWithItsWebId() {
        dao.saveSale(sale("s1", "caixa-1", "1"));
        dao.setSaleIdWeb("s1", "991");

        Sale found = dao.findById("s1");
        assertEquals("caixa-1", found.getPosStatusId());
        assertEquals("991", found.getSaleIdWeb());
        assertTrue(dao.existsById("s1"));
        assertNull(dao.findById("s2"));
    }

    @Test
    void listsByPosStatusAndStatusAndCleansUpOnlyWhenAllWereSent() {
        dao.saveSale(sale("a", "caixa-2", "1"));
        dao.saveSale(sale("b", "caixa-2", "3"));
        dao.saveSale(sale("c", "caixa-3", "1"));

        SaleFilter filter = new SaleFilter();
        filter.setPosId("caixa-2");
        filter.setStatuses(1, 2);
        assertEquals(List.of("a"), dao.findSalesByFilter(filter).stream().map(Sale::getKey).collect(Collectors.toList()));
        assertEquals(1, dao.countByFilter(filter));

        assertFalse(dao.cleanupSale("caixa-2"));
        dao.setSaleIdWeb("a", "10");
        dao.setSaleIdWeb("b", "11");
        assertTrue(dao.cleanupSale("caixa-2"));
        assertNull(dao.findById("a"));
        assertNotNull(dao.findById("c"));
    }

    private static Sale sale(String key, String posStatusId, String statusId) {
        Sale sale = new Sale();
        sale.setUniqueId(key);
        sale.setPosStatusId(posStatusId);
        sale.setStatusId(statusId);
        return sale;
    }
}
