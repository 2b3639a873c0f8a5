package functional;

@FunctionalInterface
public interface Mapper<A, B> {
    B accept(A value) throws Exception;
}
