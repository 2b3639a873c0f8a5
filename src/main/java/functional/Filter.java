package functional;

@FunctionalInterface
public interface Filter<T, R> {
    R accept(T value) throws Exception;
}
