/*
 * Common setters that fillIcms uses on every ICMS item; setIcmsRate defaults to doing nothing.
 */
package fiscal.icms;

public interface IcmsItem {
	public void setOrigin(String origin) throws Exception;
	public void setCst(String cst) throws Exception;
	
	default public void setIcmsRate(String icmsRate) throws Exception {}
}
