/*
 * Builds the COFINS tax group of an XML document model, which has five alternative subgroups, and
 * picks which one to fill from a CST code. fillByCst creates a new subgroup for the given code and
 * copies in only the values that subgroup uses. Fields that were already set are left as they are.
 * Before output, shouldSerialize runs checkExclusive with the CofinsItem type.
 */
package nfe.cofins;

import java.util.Arrays;

import xml.binding.XmlField;
import xml.binding.XmlModel;

public class CofinsGroup extends XmlModel {
    @XmlField(name = "COFINSAliq", clearable = false)
    private CofinsAliquota aliquota;
    @XmlField(name = "COFINSQtde", clearable = false)
    private CofinsQuantity quantity;
    @XmlField(name = "COFINSNT", clearable = false)
    private CofinsNotTaxed notTaxed;
    @XmlField(name = "COFINSSN", clearable = false)
    private CofinsSimples simples;
    @XmlField(name = "COFINSOutr", clearable = false)
    private CofinsOthers others;

    public CofinsAliquota getAliquota() {
        return aliquota;
    }

    public void setAliquota(CofinsAliquota aliquota) {
        this.aliquota = aliquota;
    }

    public CofinsQuantity getQuantity() {
        return quantity;
    }

    public void setQuantity(CofinsQuantity quantity) {
        this.quantity = quantity;
    }

    public CofinsNotTaxed getNotTaxed() {
        return notTaxed;
    }

    public void setNotTaxed(CofinsNotTaxed notTaxed) {
        this.notTaxed = notTaxed;
    }

    public CofinsSimples getSimples() {
        return simples;
    }

    public void setSimples(CofinsSimples simples) {
        this.simples = simples;
    }

    public CofinsOthers getOthers() {
        return others;
    }

    public void setOthers(CofinsOthers others) {
        this.others = others;
    }

    /**
     * Sets exactly one subgroup field per recognised code. A null code, or a code none of the
     * branches list, such as "10", returns without changing anything. Depending on the branch, the
     * string arguments are either copied as they are or ignored.
     */
    public void fillByCst(String cst, String baseValue, String rate, String productBase, String productRate) throws Exception {
        if ( cst == null ) {
            return;
        }

        // For example, cst "05" with baseValue "100.00" and rate "7.60" creates a CofinsAliquota
        // holding those three values, and productBase and productRate are dropped.
        if (Arrays.asList("01", "02", "05").contains(cst)) {
            setAliquota(new CofinsAliquota());
            getAliquota().setCst(cst);
            getAliquota().setBaseValue(baseValue);
            getAliquota().setRate(rate);
        } else if ( cst.equals("03") ) {
            setQuantity(new CofinsQuantity());
            getQuantity().setCst(cst);
            getQuantity().setProductBase(productBase);
            getQuantity().setProductRate(productRate);
        } else if (Arrays.asList("04", "06", "07", "08", "09").contains(cst)) {
            setNotTaxed(new CofinsNotTaxed());
            getNotTaxed().setCst(cst);
        } else if ( cst.equals("49") ) {
            setSimples(new CofinsSimples());
            getSimples().setCst(cst);
        } else if ( cst.equals("99") ) {
            setOthers(new CofinsOthers());
            getOthers().setCst(cst);
            getOthers().setBaseValue(baseValue);
            getOthers().setRate(rate);

            // The product quantity fields are copied only when both the base value and the rate
            // are null. So baseValue "100.00" with rate null stores neither product field.
            if (baseValue == null && rate == null) {
                getOthers().setProductBase(productBase);
                getOthers().setProductRate(productRate);
            }
        }
    }

    @Override
    protected boolean shouldSerialize() throws Exception {
        // Any exception from checkExclusive propagates and stops serialization; otherwise the
        // group is always written.
        checkExclusive(CofinsItem.class);
        return true;
    }
}
