package functional;

@FunctionalInterface
public interface Callback<T> {
    void accept(T value) throws Exception;
}
