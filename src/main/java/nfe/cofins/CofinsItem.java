/*
 * Common view of the five COFINS alternatives. Default getters return null and default setters do
 * nothing, so an alternative without a field ignores it. checkExclusive also uses this interface
 * as a marker.
 */
package nfe.cofins;

public interface CofinsItem {
    public String getCst();
    public void setCst(String cst) throws Exception;
    public default String getBaseValue() {
        return null;
    }
    public default void setBaseValue(String baseValue) throws Exception {
        return;
    }
    public default String getRate() {
        return null;
    }
    public default void setRate(String rate) throws Exception {
        return;
    }
    public default String getProductRate() {
        return null;
    }
    public default void setProductRate(String productRate) throws Exception {
        return;
    }
}
