/*
 * Common contract for turnstile drivers, where most methods default to doing nothing, so each
 * implementation overrides only what its device needs. Callers register listeners and an access
 * checker, start the driver, then push permitted comanda identifiers through add, remove or
 * replaceAll2.
 */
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

    /**
     * Defaults to false, so a driver that does not override it never reports ready.
     */
    public default boolean isReady() {
        return false;
    }

    /**
     * By default ignores reverseInOut and delegates to open, so a driver that overrides only open
     * still starts through start2.
     */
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
}
