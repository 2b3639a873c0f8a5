/*
 * Totals block holding ICMS totals, a CFe value, ISSQN totals and the discount and surcharge entry
 * Subtotal. Only that entry has a public setter; the ICMS totals and the CFe value have no setter,
 * and the CFe value has no getter either.
 */
package cfe.total;

import xml.binding.XmlField;
import xml.binding.XmlModel;

public class Totals extends XmlModel {

    @XmlField(name = "ICMSTot")
    private IcmsTotals icmsTotals;

    @XmlField(name = "vCFe")
    private String cfeValue;

    @XmlField(name = "ISSQNtot")
    private IssqnTotals issqnTotals;

    @XmlField(name = "DescAcrEntr", clearable = false)
    private Subtotal discountSurchargeEntry;

    public IcmsTotals getIcmsTotals() {
        return icmsTotals;
    }

    public IssqnTotals getIssqnTotals() {
        return issqnTotals;
    }

    private void setIssqnTotals(IssqnTotals issqnTotals) {
        this.issqnTotals = issqnTotals;
    }

    public Subtotal getDiscountSurchargeEntry() {
        return discountSurchargeEntry;
    }

    public void setDiscountSurchargeEntry(Subtotal discountSurchargeEntry) {
        this.discountSurchargeEntry = discountSurchargeEntry;
    }

}
