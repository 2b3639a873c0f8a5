/*
 * COFINS alternative for CST 49 holding only the CST; since the CST is not mandatory, a null CST
 * yields an empty COFINSSN element.
 */
package nfe.cofins;

import xml.binding.XmlField;
import xml.binding.XmlFieldType;
import xml.binding.XmlModel;

public class CofinsSimples extends XmlModel implements CofinsItem {
    @XmlField(name = "CST", clearable = false, type = XmlFieldType.NUMBER, exactLength = 2, allowedValues = {"49"})
    private String cst;

    @Override
    public String getCst() {
        return cst;
    }

    @Override
    public void setCst(String cst) throws Exception {
        this.cst = cst;
    }
}
