/*
 * Common shape of the PIS items. Only the CST pair must be implemented, and the other accessors
 * default to returning null or doing nothing, so PisNt and PisSimples need only the CST pair.
 */
package fiscal.pis;

public interface PisFields {
	public String getCst();
	public void setCst(String cst) throws Exception;

	default public String getBase() { return null; }
	default public void setBase(String base) throws Exception {}
	default public String getRate() { return null; }
	default public void setRate(String rate) throws Exception {}

	default public String getQuantityBase() { return null; }
	default public void setQuantityBase(String quantityBase) throws Exception {}
	default public String getUnitRate() { return null; }
	default public void setUnitRate(String unitRate) throws Exception {}
}
