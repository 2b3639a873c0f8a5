package tef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
    void payGoCreditSaleAsksItsPromptsThenIsConfirmed() throws Exception {
        useGateway("PAYGO", "1234");
        List<TefSession> prompts = new ArrayList<>();
        assertTrue(tef.sendPayment(12.34, PaymentMethod.CREDIT, 3, null, session -> {
            prompts.add(session);
            return session.getOperation() == TefInteractionType.TYPED ? "123" : null;
        }));

        assertEquals(List.of(TefInteractionType.CARDINF, TefInteractionType.TYPED, TefInteractionType.PPDATAPOSCNF),
                prompts.stream().map(TefSession::getOperation).collect(Collectors.toList()));
        TefSession code = prompts.get(1);
        assertEquals("CODIGO DE SEGURANCA", code.getMessage());
        assertEquals(3, code.getMinLength());
        assertEquals(4, code.getMaxLength());
        TefTransaction sale = tef.getTransaction();
        assertEquals(12.34, sale.getAmount(), 0.001);
        assertTrue(sale.getReceiptId().contains("VALOR: R$ 12,34\n3 PARCELAS DE R$ 4,11"), sale.getReceiptId());
    }

    @Test
    void siTefCreditSaleAnswersThePaymentMenu() throws Exception {
        useGateway("SITEF", "SE000001");
        List<String> messages = new ArrayList<>();
        assertTrue(tef.sendPayment(25.50, PaymentMethod.CREDIT, 2, null, session -> {
            messages.add(session.getMessage());
            return session.getOperation() == TefInteractionType.MENU
                    ? (String) session.getData().get("Parcelado pelo estabelecimento") : null;
        }));

        assertEquals(List.of("Insira ou passe o cartao", ""), messages);
        TefTransaction sale = tef.getTransaction();
        assertTrue(sale.getReceiptId().contains("VENDA CREDITO VALOR: R$ 25,50 2 PARCELAS DE R$ 12,75"), sale.getReceiptId());
        assertNotNull(sale.getNsu());
        assertNotNull(sale.getTimestamp());
    }

    @Test
    void approvedSaleIsVoided() throws Exception {
        useGateway("PAYGO", "1234");
        assertTrue(tef.sendPayment(10.0, PaymentMethod.DEBIT, 1, null, session -> null));
        TefTransaction sale = tef.getTransaction();
        sale.setPaymentMethod(PaymentMethod.DEBIT);

        tef.confirmTransaction(sale, session -> null);

        String receipt = tef.getTransaction().getReceiptId();
        assertTrue(receipt.contains("CANCELAMENTO DE VENDA") && receipt.contains("VALOR: R$ 10,00"), receipt);
    }

    @Test
    void declinedSaleIsReportedAsError() throws Exception {
        useGateway("PAYGO", "1234");
        Exception payGo = assertThrows(Exception.class,
                () -> tef.sendPayment(1500.0, PaymentMethod.DEBIT, 1, null, session -> null));
        assertEquals("TRANSACAO NEGADA: LIMITE INSUFICIENTE", payGo.getMessage());

        useGateway("SITEF", "SE000001");
        Exception siTef = assertThrows(TefRuntimeException.class,
                () -> tef.sendPayment(1500.0, PaymentMethod.DEBIT, 1, null, session -> null));
        assertEquals("Negada pelo autorizador.", siTef.getMessage());
    }

    @Test
    void cancelLastSaleKeepsTheSettings() throws Exception {
        useGateway("SITEF", "SE000001");
        tef.cancelLastSale();
        assertNotNull(tef.loadConfig());
    }
}
