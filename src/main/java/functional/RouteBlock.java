package functional;

@FunctionalInterface
public interface RouteBlock {
    void accept();
}
