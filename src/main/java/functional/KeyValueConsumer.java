package functional;

@FunctionalInterface
public interface KeyValueConsumer<K, V> {
    void accept(K key, V value);
}
