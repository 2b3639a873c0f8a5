package functional;

@FunctionalInterface
public interface ThrowingRunnable {
    void accept() throws Exception;
}
