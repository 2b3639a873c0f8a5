/*
 * COFINS alternative for CST 99. It holds the CST plus two optional ways to state the tax: base
 * value with rate, or product base with product rate. shouldSerialize decides from those two pairs
 * whether the element is written at all. vCOFINS has only a getter, so it is filled only by
 * fromXml.
 */
package nfe.cofins;

import xml.binding.XmlField;
import xml.binding.XmlFieldType;
import xml.binding.XmlModel;

public class CofinsOthers extends XmlModel implements CofinsItem {
    @XmlField(name = "CST", mandatory = true, clearable = false, exactLength = 2, allowedValues = "99")
    private String cst;
    @XmlField(name = "vBC", clearable = false, type = XmlFieldType.NUMBER, minLength = 3, maxLength = 15, maxDecimals = 2)
    private String baseValue;
    /**
     * Length is measured without the dot, so "7.6000" (five digits) passes, while "7.60" measures
     * 3 and fails.
     */
    @XmlField(name = "pCOFINS", clearable = false, type = XmlFieldType.NUMBER, exactLength = 5, maxDecimals = 4)
    private String rate;
    /**
     * The type defaults to STRING, so no numeric parse or decimal check applies; only the length
     * of 5 to 15 after dot removal is checked.
     */
    @XmlField(name = "qBCProd", clearable = false, minLength = 5, maxLength = 15, maxDecimals = 4)
    private String productBase;
    @XmlField(name = "vAliqProd", clearable = false, type = XmlFieldType.NUMBER, minLength = 5, maxLength = 15, maxDecimals = 4)
    private String productRate;
    @XmlField(name = "vCOFINS")
    private String cofinsValue;

    @Override
    public String getCst() {
        return cst;
    }

    @Override
    public void setCst(String cst) throws Exception {
        this.cst = cst;
    }

    @Override
    public String getBaseValue() {
        return baseValue;
    }

    @Override
    public void setBaseValue(String baseValue) throws Exception {
        this.baseValue = baseValue;
    }

    @Override
    public String getRate() {
        return rate;
    }

    @Override
    public void setRate(String rate) throws Exception {
        this.rate = rate;
    }

    public String getProductBase() {
        return productBase;
    }

    public void setProductBase(String productBase) {
        this.productBase = productBase;
    }

    @Override
    public String getProductRate() {
        return productRate;
    }

    @Override
    public void setProductRate(String productRate) throws Exception {
        this.productRate = productRate;
    }

    public String getCofinsValue() {
        return cofinsValue;
    }

    // Serialized only when exactly one of the two pairs (base/rate or product base/product rate) is complete
    @Override
    protected boolean shouldSerialize() throws Exception {
        // Example: base "100.00" and rate "7.6000" with no product values gives true ^ false =
        // true. Filling all four values gives true ^ true = false, and toXml then returns null.
        return (baseValue != null && rate != null) ^ (productRate != null && productBase != null);
    }
}
