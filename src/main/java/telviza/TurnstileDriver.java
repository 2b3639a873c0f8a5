package telviza;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public interface TurnstileDriver {

    public default void setMessageListener(Consumer<String> messageListener) {
    }

    public default void setErrorListener(BiConsumer<String, Exception> messageListener) {
    }

    public default boolean isReady() {
        return false;
    }

    public default void start2(String host, Integer port, boolean reverseInOut) throws Exception {
        open(host, port);
    }

    public default void open(String host, Integer port) throws Exception {
    }

    public default void remove(String comanda) throws Exception {
    }

    public default void add(String comanda) throws Exception {
    }

    public default void replaceAll2(List<String> permitidas) throws Exception {
    }

    public default void setAccessChecker(Function<String, Boolean> accessChecker) {
    }

    public default void setSyncListener(BiConsumer<String, List<String>> syncListener) {
    }

    /**
     * Tira do que foi lido o primeiro quadro completo (STX, dois bytes de tamanho, dados, checksum, ETX):
     * a leitura pode trazer parte de um quadro ou vários. Sem quadro completo, devolve null e guarda o resto.
     */
    public static String nextFrame(StringBuilder pendente) {
        if (pendente.length() < 3) {
            return null;
        }
        int tamanho = pendente.charAt(1) + (pendente.charAt(2) << 8) + 5;
        if (pendente.length() < tamanho) {
            return null;
        }
        String quadro = pendente.substring(0, tamanho);
        pendente.delete(0, tamanho);
        return quadro;
    }
}
