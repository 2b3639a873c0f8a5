/*
 * Drives a turnstile over a socket. open connects and starts a background thread that buffers
 * received text, cuts it into frames with TurnstileDriver.nextFrame, and answers access requests
 * by asking the access checker about the card code. Card-list frames are parsed into a map from
 * each code to its alias codes, passed to the sync listener, and a further page is requested
 * whenever a page comes back full. The listeners and checker are called directly by the loop and
 * parser, so they are set before open or sync. sequence and maxSequence are shared by requestCards
 * and parseCards and are first set by setSyncListener.
 */
package telviza.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import telviza.TurnstileDriver;

public class TurnstileController implements TurnstileDriver {

    /**
     * Each read loop compares the client it started with against this field on every pass, so
     * assigning a new client in a later open ends the old loop.
     */
    private volatile SocketClient client;
    private Function<String, Boolean> accessChecker;
    private BiConsumer<String, List<String>> cardListener;
    private Consumer<String> messageListener;
    private BiConsumer<String, Exception> errorListener;
    /**
     * Page index for the next card request; it advances after each successful send and returns to
     * 0 when a short page arrives.
     */
    private Integer sequence;
    private Integer maxSequence;

    @Override
    public void setMessageListener(Consumer<String> listener) {
        this.messageListener = listener;
    }

    @Override
    public void setErrorListener(BiConsumer<String, Exception> listener) {
        this.errorListener = listener;
    }

    @Override
    public void setAccessChecker(Function<String, Boolean> checker) {
        this.accessChecker = checker;
    }

    @Override
    public void setSyncListener(BiConsumer<String, List<String>> listener) {
        // parseCards returns null while maxSequence is null, so card frames are ignored until this
        // runs; the first page request goes out at once through the current client.
        this.sequence = 0;
        this.maxSequence = 8;
        this.cardListener = listener;
        requestCards();
    }

    @Override
    public synchronized void open(String host, Integer port) throws Exception {
        if (this.client != null) {
            this.client.close();
        }
        this.client = new SocketClient(host, port);
        Exception error = null;
        // A failed connect and a connect that leaves the socket unconnected give the same error,
        // which is reported to the error listener and then thrown.
        if (!this.client.connect()) {
            error = new RuntimeException("Erro ao iniciar comunicação com a catraca Henry");
        } else if (!this.client.isConnected()) {
            this.client.close();
            error = new RuntimeException("Erro ao iniciar comunicação com a catraca Henry");
        }

        if (error != null) {
            this.errorListener.accept(error.getMessage(), error);
            throw error;
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }

        // Start communication Turnstile loop
        final SocketClient loopClient = this.client;
        new Thread(() -> {
            // Received text accumulates here across reads, so a frame split between two reads is
            // completed by a later one; nextFrame removes each whole frame and leaves the rest.
            StringBuilder pendente = new StringBuilder();
            while (loopClient == this.client) {
                boolean sended;
                try {
                    if (this.client.hasData()) {
                        pendente.append(this.client.receive());
                        String inputData;
                        while ((inputData = TurnstileDriver.nextFrame(pendente)) != null) {
                            System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++=");
                            this.messageListener.accept(String.format("RECEIVED (%s:%s): %s", host, port, inputData));
                            String outData = this.processFrame(inputData);
                            // Only non-empty replies are sent, each followed by a 200 ms pause.
                            if (outData != null && !outData.isEmpty()) {
                                sended = this.send(outData);
                                this.messageListener.accept(String.format(">>>>SEND (%s:%s)[%s]: %s", host, port, sended, outData));
                                System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++=");
                                Thread.sleep(200);
                            }
                        }
                    } else {
                        Thread.sleep(200);
                    }
                } catch (Exception ex) {
                    // The error is reported and the loop keeps running, so one bad frame does not
                    // stop reading.
                    this.errorListener.accept(ex.getMessage(), ex);
                }
            }
        }).start();
    }

    /**
     * Synchronized so replies from the read thread and card requests from requestCards do not
     * interleave on the socket.
     */
    protected synchronized boolean send(String outData) {
        boolean sended = this.client.send(outData);
        System.out.println(">>>>SEND[" + sended + "]: " + outData);
        return sended;
    }

    protected boolean requestCards() {
        // With maxSequence 8 and sequence 0 this sends "01+RCAR+00+8]0", and sequence becomes 1 if
        // the send succeeds.
        boolean sended = this.send(String.format("01+RCAR+00+%d]%d", this.maxSequence, this.sequence));
        if (sended) {
            this.sequence++;
        }
        return sended;
    }

    private String processFrame(String inputData) {
        // The access event is matched in both its three-digit and two-digit field forms.
        if (inputData.contains("REON+000+0]") || inputData.contains("REON+00+0]")) {
            return buildAccessReply(inputData);
        }
        if (inputData.contains("RCAR+00")) {
            this.parseCards(inputData);
        }
        return null;
    }

    private String buildAccessReply(String request) {
        String outData;
        boolean allowAccess;
        String addr;
        String commandPart;
        String code;
        // the frame starts with STX and two length bytes, which may read as "+" or digits
        addr = request.substring(3, request.indexOf("+", 3)).replaceAll("[^0-9]", "");
        commandPart = request.substring(request.indexOf("]") + 1);
        code = commandPart.substring(0, commandPart.indexOf("]")).replaceFirst("^0*", "");
        allowAccess = this.accessChecker.apply(code);
        if (allowAccess) {
            outData = addr + "+REON+000+6]7]Acesso liberado}Volte Sempre]";
        } else {
            outData = addr + "+REON+000+30]5]Acesso Negado}Valide no Caixa]";
        }
        return outData;
    }

    public Map<String, List<String>> parseCards(String cardsData) {
        if (this.maxSequence == null) {
            return null;
        }
        String cardsPart;
        // Text from the first "[" on is split into records on "]" and each record into fields on
        // "[".
        int startCommand = cardsData.indexOf("[");
        if (startCommand == -1) {
            return null;
        }
        String prefix = cardsData.substring(0, startCommand);
        cardsPart = cardsData.substring(prefix.length());

        String[] parts = cardsPart.split("]");
        Map<String, List<String>> result = new HashMap<>();
        // A page with at least maxSequence records counts as full, so the next page is requested;
        // a shorter page is the last, so paging restarts at 0.
        if (parts.length >= this.maxSequence) {
            try {
                this.requestCards();
            } catch (Exception error) {
                this.errorListener.accept(error.getMessage(), error);
            }
        } else {
            this.sequence = 0;
        }
        // Field 1 is the main code and fields 18 and 19 are alternates. "000123" gives ["000123",
        // "123"] under key "123"; a later record with the same stripped code replaces the earlier
        // one.
        for (String part : parts) {
            String[] fields = part.split("\\[");
            String mainCode = this.partAt(fields, 1);
            String otherCode1 = this.partAt(fields, 18);
            String otherCode2 = this.partAt(fields, 19);
            if (mainCode != null) {
                List<String> codes = new ArrayList<>();
                codes.add(mainCode);
                mainCode = mainCode.replaceFirst("^0+", "");
                if (!codes.contains(mainCode)) {
                    codes.add(mainCode);
                }
                if (otherCode1 != null && !codes.contains(otherCode1)) {
                    codes.add(otherCode1);
                }
                if (otherCode2 != null && !codes.contains(otherCode2)) {
                    codes.add(otherCode2);
                }
                result.put(mainCode, codes);
            }
        }

        // The listener runs once per key, after the whole page is parsed and after any next-page
        // request was sent.
        result.forEach((mainCode, codes) -> {
            this.cardListener.accept(mainCode, codes);
        });

        return result;
    }

    /**
     * Returns the trimmed field, or null when the index is past the end or the field is blank.
     */
    private String partAt(String[] parta, int index) {
        if (parta == null || index >= parta.length) {
            return null;
        }
        String value = parta[index];
        if (value == null) {
            return null;
        }
        value = value.trim();
        return value.isEmpty() ? null : value;
    }
}
