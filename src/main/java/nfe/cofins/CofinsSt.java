/*
 * Standalone COFINS model that, unlike the CST alternatives, implements no CofinsItem and keeps
 * the default shouldSerialize, so it is written whenever toXml reaches it. All five fields are
 * optional: strict toXml validates only the non-null ones. vCOFINS has only a getter.
 */
package nfe.cofins;

import xml.binding.XmlField;
import xml.binding.XmlFieldType;
import xml.binding.XmlModel;

public class CofinsSt extends XmlModel {
    @XmlField(name = "vBC", clearable = false, type = XmlFieldType.NUMBER, minLength = 3, maxLength = 15, maxDecimals = 2)
    private String baseValue;
    /**
     * Must measure exactly five digits once the dot is dropped, as "7.6000" does; "7.6" fails the
     * length check.
     */
    @XmlField(name = "pCOFINS", clearable = false, type = XmlFieldType.NUMBER, exactLength = 5, maxDecimals = 4)
    private String rate;
    /**
     * Unlike in CofinsOthers, qBCProd here is NUMBER, so it must parse as a BigDecimal and keep at
     * most four decimals.
     */
    @XmlField(name = "qBCProd", clearable = false, type = XmlFieldType.NUMBER, minLength = 5, maxLength = 16, maxDecimals = 4)
    private String productBase;
    @XmlField(name = "vAliqProd", clearable = false, type = XmlFieldType.NUMBER, minLength = 5, maxLength = 15, maxDecimals = 4)
    private String productRate;
    @XmlField(name = "vCOFINS")
    private String cofinsValue;

    public String getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(String baseValue) throws Exception {
        this.baseValue = baseValue;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) throws Exception {
        this.rate = rate;
    }

    public String getProductBase() {
        return productBase;
    }

    public void setProductBase(String productBase) throws Exception {
        this.productBase = productBase;
    }

    public String getProductRate() {
        return productRate;
    }

    public void setProductRate(String productRate) throws Exception {
        this.productRate = productRate;
    }

    public String getCofinsValue() {
        return cofinsValue;
    }
}
