/*
 * Holds the COFINS subgroup that CofinsGroup.fillByCst builds for CST "03". It carries the CST, a
 * product base and a product rate as strings whose format is declared by their XmlField
 * annotations. It is written out only once a CST has been set.
 */
package nfe.cofins;

import xml.binding.XmlField;
import xml.binding.XmlFieldType;
import xml.binding.XmlModel;

public class CofinsQuantity extends XmlModel implements CofinsItem {
    /**
     * Declared as a two-digit number whose only allowed value is "03", the same single code that
     * fillByCst sends to this class.
     */
    @XmlField(name = "CST", mandatory = true, clearable = false, type = XmlFieldType.NUMBER, exactLength = 2, allowedValues = "03")
    private String cst;
    @XmlField(name = "vCOFINS")
    private String cofinsValue;
    /**
     * Allows 5 to 16 characters with up to four decimals, one character more than vAliqProd
     * allows.
     */
    @XmlField(name = "qBCProd", mandatory = true, clearable = false, type = XmlFieldType.NUMBER, minLength = 5, maxLength = 16, maxDecimals = 4)
    private String productBase;
    @XmlField(name = "vAliqProd", mandatory = true, clearable = false, type = XmlFieldType.NUMBER, minLength = 5, maxLength = 15, maxDecimals = 4)
    private String productRate;

    @Override
    public String getCst() {
        return cst;
    }

    @Override
    public void setCst(String cst) throws Exception {
        this.cst = cst;
    }

    public String getCofinsValue() {
        return cofinsValue;
    }

    public String getProductBase() {
        return productBase;
    }

    public void setProductBase(String productBase) throws Exception {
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

    /**
     * An instance with product values but no CST is skipped, because the decision depends only on
     * the CST being non-null.
     */
    @Override
    protected boolean shouldSerialize() throws Exception {
        return getCst() != null;
    }
}
