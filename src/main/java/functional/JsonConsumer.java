package functional;

@FunctionalInterface
public interface JsonConsumer<T> {
    void accept(T value);
}
