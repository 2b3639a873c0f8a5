package functional;

import org.json.JSONObject;

@FunctionalInterface
public interface PageCallback<T> {
    void accept(JSONObject page, T item) throws Exception;
}
