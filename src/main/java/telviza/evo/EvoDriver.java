/*
 * Connects to an Evo turnstile over a socket and answers its access requests. start2 drops any
 * earlier client, reports and throws if the new connection fails, then starts a thread that polls
 * every 200 ms. The thread collects received data in a buffer, splits it into complete frames and
 * asks the access checker about each access request. It then sends back a release or denial frame.
 * The message, error and access-checker callbacks are used by start2 and its thread, so they are
 * set before start2 is called.
 */
package telviza.evo;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import telviza.TurnstileDriver;

public class EvoDriver implements TurnstileDriver {

    private Function<String, Boolean> accessChecker;
    private Consumer<String> messageListener;
    private BiConsumer<String, Exception> errorListener;
    /**
     * Volatile because the reader thread compares its own client against this field to learn when
     * start2 has replaced it.
     */
    private volatile SocketClient client;

    @Override
    public void setMessageListener(Consumer<String> messageListener) {
        this.messageListener = messageListener;
    }

    @Override
    public void setErrorListener(BiConsumer<String, Exception> errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setAccessChecker(Function<String, Boolean> accessChecker) {
        this.accessChecker = accessChecker;
    }

    @Override
    synchronized public void start2(String addressStr, Integer port, boolean reverseInOut) throws Exception {
        // Assigning the new client below also ends the previous reader thread's loop after its
        // current pass.
        if (client != null) {
            client.disconnect();
        }
        client = new SocketClient(addressStr, port);
        boolean conectado = client.connect();
        Exception error = null;
        if (conectado == false) {
            error = new RuntimeException("Erro ao iniciar comunicação com a catraca Evo");
        } else if (client.isConnected() == false) {
            client.disconnect();
            error = new RuntimeException("Erro ao iniciar comunicação com a catraca Evo");
        }
        // Both failure cases are reported to the error listener before the exception reaches the
        // caller.
        if ((error) != null) {
            errorListener.accept(error.getMessage(), error);
            throw error;
        }

        final SocketClient loopClient = client;
        new Thread(() -> {
            String dados, retorno;
            // Kept across reads so that a frame split between two reads is completed by the next
            // one.
            StringBuilder pendente = new StringBuilder();
            while (loopClient == client) {
                try {
                    Thread.sleep(200);
                    if (client.hasData()) {
                        pendente.append(client.readData());
                        // One read may hold several frames, so each is handled in turn, and any
                        // incomplete tail stays buffered.
                        while ((dados = TurnstileDriver.nextFrame(pendente)) != null) {
                            System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++=");
                            String remetente = String.format("RECEIVED (%s:%s): %s", addressStr, port, dados);
                            messageListener.accept(remetente);
                            retorno = buildResponse(dados, reverseInOut);
                            if (retorno != null && !retorno.isEmpty()) {
                                boolean sent = send(retorno);
                                remetente = String.format(">>>>SEND (%s:%s)[%s]: %s", addressStr, port, sent, retorno);
                                messageListener.accept(remetente);
                                System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++=");
                            }
                        }
                    }
                } catch (Exception e) {
                    // The error is reported and the loop continues, so one bad frame does not stop
                    // polling.
                    errorListener.accept(e.getMessage(), e);
                }
            }
        }).start();
    }

    // Responde a uma solicitação de acesso: extrai o dispositivo e a comanda e libera ou nega a passagem.
    private String buildResponse(String message, boolean reverseInOut) {
        // Only access-request frames get a reply; any other frame returns null and nothing is
        // sent.
        if (!message.contains("REON+000+0]") && !message.contains("REON+00+0]")) {
            return null;
        }
        String retorno;
        // o quadro começa com STX e dois bytes de tamanho, que podem ser lidos como "+" ou dígitos
        int typeInicio = message.indexOf("+", 3);
        String device = message.substring(3, typeInicio).replaceAll("[^0-9]", "");
        // For data 01+REON+000+0]00012345]…, the device is 01, and the comanda is the text between
        // the first two brackets, 00012345, which becomes 12345 once leading zeros are removed.
        String comanda = message.substring(message.indexOf("]") + 1);
        comanda = comanda.substring(0, comanda.indexOf("]")).replaceFirst("^0*", "");
        // A granted comanda is answered with code 1, or 6 when reverseInOut is set, and a refused
        // one with code 30, e.g. 01+REON+00+1]5]Acesso liberado].
        retorno = accessChecker.apply(comanda) ? device + "+REON+00+" + (reverseInOut ? "6" : "1") + "]5]Acesso liberado]" : device + "+REON+00+30]5]Acesso Negado]";
        return retorno;
    }

    /**
     * Synchronized on the driver, so a send cannot run while start2 is replacing the client.
     */
    synchronized protected boolean send(String command) {
        boolean result = this.client.sendFrame(command);
        System.out.println(">>>>SEND[" + result + "]: " + command);
        return result;
    }

}
