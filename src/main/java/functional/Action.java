package functional;

@FunctionalInterface
public interface Action {
    void accept();
}
