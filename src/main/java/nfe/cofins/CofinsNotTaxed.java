/*
 * COFINS alternative for the non-taxed CSTs 04, 06, 07, 08 and 09; it holds only the CST, which
 * strict serialization requires.
 */
package nfe.cofins;

import xml.binding.XmlField;
import xml.binding.XmlModel;

public class CofinsNotTaxed extends XmlModel implements CofinsItem {
    @XmlField(name = "CST", mandatory = true, clearable = false, exactLength = 2, allowedValues = {"04", "06", "07", "08", "09"})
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
