/*
 * Reads a weight through the inherited driver with one retry; the inherited connect(manufacturer,
 * type) must run first so that driver is set.
 */
package balance;

public class RetryingBalance extends BalanceConfig {
    public void connect() throws Exception {
        if (!driver.startConnection(this)) {
            throw new Exception("Erro ao abrir porta de comunicação com a balança.");
        }
    }

    /**
     * Each attempt closes the connection afterwards, so the second attempt has to reconnect. A
     * failed first open throws at once, while a failed reopen is recorded like a read error. After
     * two failures the last exception is thrown, following a 50 ms pause after each failure.
     */
    public Double readWeight() throws Exception {
        connect();

        Double weight = null;
        Exception runtimeError = null;

        // até duas tentativas, reconectando antes da segunda
        for (int i = 0; i < 2; i++) {
            try {
                if (i > 0) {
                    connect();
                }

                weight = driver.getWeight();
                driver.endConnection();
                runtimeError = null;
                break;
            } catch (Exception e) {
                runtimeError = e;
                driver.endConnection();
                try {
                    Thread.sleep(50L);
                } catch (Exception ignored) {
                }
            }
        }

        if (runtimeError != null) {
            throw runtimeError;
        }

        return weight;
    }
}
