package functional;

@FunctionalInterface
public interface ThrowingSupplier<T> {
    T accept() throws Exception;
}
