/*
 * Holds the COFINS entry for CST 01, 02 or 05: the CST, the base value and the rate. All three are
 * mandatory when serializing strictly. vCOFINS has only a getter, so it is filled only by fromXml;
 * XmlModel reads the annotations by reflection.
 */
package nfe.cofins;

import xml.binding.XmlField;
import xml.binding.XmlFieldType;
import xml.binding.XmlModel;

public class CofinsAliquota extends XmlModel implements CofinsItem {
    @XmlField(name = "CST", mandatory = true, clearable = false, type = XmlFieldType.NUMBER, exactLength = 2, allowedValues = {"01", "02", "05"})
    private String cst;
    /**
     * Length is measured with the dots removed, so "100.00" measures 5; with maxDecimals 2,
     * "1.234" fails on its three decimals.
     */
    @XmlField(name = "vBC", mandatory = true, clearable = false, type = XmlFieldType.NUMBER, minLength = 3, maxLength = 15, maxDecimals = 2)
    private String baseValue;
    /**
     * Has no type or length limits, so any non-null string passes validation here.
     */
    @XmlField(name = "pCOFINS", mandatory = true, clearable = false)
    private String rate;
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

    public String getCofinsValue() {
        return cofinsValue;
    }
}
