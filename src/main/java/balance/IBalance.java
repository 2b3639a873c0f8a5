/*
 * Contract for scale drivers: open with a config, read a weight, close, configure, and optionally
 * list detected scales.
 */
package balance;

import java.util.ArrayList;
import java.util.List;

public interface IBalance {

    boolean startConnection(BalanceConfig config);

    Double getWeight() throws Exception;

    boolean endConnection();

    boolean configure(BalanceConfig config);

    default List<BalanceConfig> list() {
        return new ArrayList<>();
    }

}
