/*
 * Models one sold item as an XmlModel whose annotations give each value's element name and limits.
 * Code, description, CFOP, unit, quantity, unit price and rule indicator are marked mandatory;
 * EAN, NCM, discount, other charges and the nested fiscal observation are optional. Amounts are
 * kept as strings, so decimal places stay exactly as given. Setters only assign and check none of
 * the annotated limits themselves. Four values have getters but no setter in this class.
 */
package cfe.detail;

import xml.binding.XmlField;
import xml.binding.XmlFieldType;
import xml.binding.XmlModel;

public class Product extends XmlModel {

    @XmlField(name = "cProd", mandatory = true, clearable = false, minLength = 1, maxLength = 60)
    private String code;

    /**
     * Optional, and its length must be one of 8, 12, 13 or 14, so a 10-character value fits none
     * of them.
     */
    @XmlField(name = "cEAN", clearable = false, allowedLengths = {8, 12, 13, 14})
    private String ean;

    @XmlField(name = "xProd", mandatory = true, clearable = false, minLength = 1, maxLength = 120)
    private String description;

    /**
     * Accepts exactly 2 or 8 characters and nothing in between.
     */
    @XmlField(name = "NCM", clearable = false, allowedLengths = {2, 8})
    private String ncm;

    @XmlField(name = "CFOP", mandatory = true, clearable = false, type= XmlFieldType.NUMBER, exactLength = 4)
    private String cfop;

    @XmlField(name = "uCom", mandatory = true, clearable = false, minLength = 1, maxLength = 6)
    private String unit;

    /**
     * Quantity allows up to four decimal places within 5 to 15 characters, while the unit price
     * below allows only three.
     */
    @XmlField(name = "qCom", mandatory = true, clearable = false, type= XmlFieldType.NUMBER, minLength = 5, maxLength = 15, maxDecimals = 4)
    private String quantity;

    @XmlField(name = "vUnCom", mandatory = true, clearable = false, type= XmlFieldType.NUMBER, minLength = 3, maxLength = 15, maxDecimals = 3)
    private String unitPrice;

    /**
     * No limits are declared and this class has no setter for it, so from outside it can only be
     * read.
     */
    @XmlField(name = "vProd")
    private String totalPrice;

    /**
     * Only the single letters A or T are allowed.
     */
    @XmlField(name = "indRegra", mandatory = true, clearable = false, allowedLengths = 1, allowedValues = {"A", "T"})
    private String ruleIndicator;

    @XmlField(name = "vDesc", clearable = false, type= XmlFieldType.NUMBER, minLength = 3, maxLength = 15, maxDecimals = 2)
    private String discount;

    @XmlField(name = "vOutro", clearable = false, type= XmlFieldType.NUMBER, minLength = 3, maxLength = 15, maxDecimals = 2)
    private String otherCharges;

    /**
     * Like the total price, this and the two ratio amounts below declare no limits and only have
     * getters.
     */
    @XmlField(name = "vItem")
    private String itemValue;

    @XmlField(name = "vRatDesc")
    private String ratioDiscount;

    @XmlField(name = "vRatAcr")
    private String ratioSurcharge;

    /**
     * A nested model rather than text, and it may stay null because it is not marked mandatory.
     */
    @XmlField(name = "obsFiscoDet", clearable = false)
    private FiscalObservation fiscalObservation;

    public String getCode() {
        return code;
    }

    /**
     * Named after the element rather than the field; like every setter here it only assigns, so
     * its declared Exception never comes from its own body.
     */
    public void setCProd(String code) throws Exception
    {
        this.code = code;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) throws Exception {
        this.ean = ean;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws Exception {
        this.description = description;
    }

    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) throws Exception {
        this.ncm = ncm;
    }

    public String getCfop() {
        return cfop;
    }

    public void setCfop(String cfop) throws Exception {
        this.cfop = cfop;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) throws Exception {
        this.unit = unit;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) throws Exception {
        this.quantity = quantity;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) throws Exception {
        this.unitPrice = unitPrice;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getRuleIndicator() {
        return ruleIndicator;
    }

    public void setRuleIndicator(String ruleIndicator) throws Exception {
        this.ruleIndicator = ruleIndicator;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) throws Exception {
        this.discount = discount;
    }

    public String getOtherCharges() {
        return otherCharges;
    }

    public void setOtherCharges(String otherCharges) throws Exception {
        this.otherCharges = otherCharges;
    }

    public String getItemValue() {
        return itemValue;
    }

    public String getRatioDiscount() {
        return ratioDiscount;
    }

    public String getRatioSurcharge() {
        return ratioSurcharge;
    }
    public FiscalObservation getFiscalObservation() {
        return fiscalObservation;
    }

    public void setFiscalObservation(FiscalObservation fiscalObservation) {
        this.fiscalObservation = fiscalObservation;
    }
}
