/*
 * Prompts a GERTEC terminal client on port 6550 with a responder that ignores its input and picks
 * a reply at random: "PEDIDO INVALIDO" half the time, and "PEDIDO CONCLUIDO" or "PEDIDO ENTREGUE"
 * a quarter of the time each.
 */
package torsario;

import java.util.Random;

public class Main {

    public static void main(String[] args) {
        try {
            new TerminalClient("GERTEC")
                    .prompt(null, 6550, "INFORME O PEDIDO", x -> {
                        boolean isInvalid = new Random().nextBoolean();
                        boolean isDelivered = new Random().nextBoolean();
                        if (isInvalid) {
                            return "PEDIDO INVALIDO";
                        }
                        if (!isDelivered) {
                            return "PEDIDO CONCLUIDO";
                        }
                        return "PEDIDO ENTREGUE";
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
