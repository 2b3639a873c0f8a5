package tef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tef.model.PaymentMethod;

/**
 * Card payments through the stand-in PGWebLib and CliSiTef32I (stubs/native/pgweb, stubs/native/clisitef).
 * TefManager reads ./tef.properties: the tests write it and put back what was there before.
 */
class TefManagerTest {

    private static final Path CONFIG = Paths.get(TefConstants.PROPERTIES_FILE);
    private static byte[] previous;

    private final TefManager tef = TefManager.getInstance();

    @BeforeAll
    static void keepConfig() throws Exception {
        previous = Files.exists(CONFIG) ? Files.readAllBytes(CONFIG) : null;
    }

    @AfterAll
    static void restoreConfig() throws Exception {
        if (previous == null) {
            Files.deleteIfExists(CONFIG);
        } else {
            Files.write(CONFIG, previous);
        }
    }

    private static void useGateway(String gateway, String capturePoint) throws Exception {
        Files.writeString(CONFIG, "gateway=" + gateway + "\ncapture_point=" + capturePoint
                + "\nserver=127.0.0.1\nport=4096\ndocument=12345678000199\ncompany_id=1\nusb_port=\n");
    }

    @Test
    void payGoCreditSaleHandsThePinpadStepsToThePinpad() throws Exception {
        useGateway("PAYGO", "1234");
        List<TefSession> prompts = new ArrayList<>();
        assertTrue(tef.sendPayment(12.34, PaymentMethod.CREDIT, 3, null, session -> {
            prompts.add(session);
            return null;
        }));

        assertEquals(List.of(TefInteractionType.CARDINF, TefInteractionType.PPDATAPOSCNF),
                prompts.stream().map(TefSession::getOperation).collect(Collectors.toList()));
        assertTrue(prompts.stream().allMatch(TefSession::isWaitingInput));
        assertEquals(12.34, tef.getTransaction().getAmount(), 0.001);
    }

    @Test
    void siTefAdminMenuReprintsTheLastReceipt() throws Exception {
        useGateway("SITEF", "SE000001");
        assertTrue(tef.sendPayment(30.0, PaymentMethod.DEBIT, 1, null, session -> null));
        String receipt = tef.getTransaction().getReceiptId();

        List<TefSession> menus = new ArrayList<>();
        tef.runOperation(session -> {
            menus.add(session);
            return (String) session.getData().get("Reimpressao do ultimo comprovante");
        });
        assertEquals(List.of(TefInteractionType.MENU), menus.stream().map(TefSession::getOperation).collect(Collectors.toList()));
        assertEquals(receipt, tef.getTransaction().getReceiptId());
    }
}
