/*
 * Groups the tax blocks of one item: ICMS, PIS, PIS ST, COFINS, COFINS ST and ISSQN, each a nested
 * model, plus one decimal amount. Only the PIS and COFINS groups are annotated as mandatory, so
 * the other blocks may stay null.
 */
package cfe.detail;

import xml.binding.XmlField;
import xml.binding.XmlFieldType;
import xml.binding.XmlModel;
import nfe.cofins.CofinsGroup;
import nfe.cofins.CofinsSt;
import fiscal.icms.IcmsGroup;
import fiscal.icms.Issqn;
import fiscal.pis.PisDetail;
import fiscal.pis.PisGroup;

public class Taxes extends XmlModel {

    /**
     * A decimal amount: numeric, at most two decimal places, 3 to 15 characters.
     */
    @XmlField(name = "vItem12741", clearable = false, type= XmlFieldType.NUMBER, minLength = 3, maxLength = 15, maxDecimals = 2)
    private String itemNumber;

    @XmlField(name = "ICMS", clearable = false)
    private IcmsGroup icms;

    @XmlField(name = "PIS", mandatory = true, clearable = false)
    private PisGroup pis;

    /**
     * PIS ST uses the PisDetail type, not the PisGroup type of the required PIS block above.
     */
    @XmlField(name = "PISST", clearable = false)
    private PisDetail pisSt;

    @XmlField(name = "COFINS", mandatory = true, clearable = false)
    private CofinsGroup cofins;

    @XmlField(name = "COFINSST", clearable = false)
    private CofinsSt cofinsSt;

    @XmlField(name = "ISSQN", clearable = false)
    private Issqn issqn;

    public String getItemNumber() {
        return itemNumber;
    }

    /**
     * Only assigns, so the throws clause has nothing in the body to raise.
     */
    public void setVItem12741(String itemNumber) throws Exception
    {
        this.itemNumber = itemNumber;
    }

    public IcmsGroup getIcms() {
        return icms;
    }

    public void setIcms(IcmsGroup icms) {
        this.icms = icms;
    }

    public PisGroup getPis() {
        return pis;
    }

    public void setPis(PisGroup pis) {
        this.pis = pis;
    }

    public PisDetail getPisSt() {
        return pisSt;
    }

    public void setPisSt(PisDetail pisSt) {
        this.pisSt = pisSt;
    }

    public CofinsGroup getCofins() {
        return cofins;
    }

    public void setCofins(CofinsGroup cofins) {
        this.cofins = cofins;
    }

    public CofinsSt getCofinsSt() {
        return cofinsSt;
    }

    public void setCofinsSt(CofinsSt cofinsSt) {
        this.cofinsSt = cofinsSt;
    }

    public Issqn getIssqn() {
        return issqn;
    }

    public void setIssqn(Issqn issqn) {
        this.issqn = issqn;
    }
}
