/*
 * Holds the three required amounts of the discount and surcharge entry: subtotal discount,
 * subtotal surcharge and one more amount. Each is numeric, with at most two decimals and 3 to 15
 * characters.
 */
package cfe.total;

import xml.binding.XmlField;
import xml.binding.XmlFieldType;
import xml.binding.XmlModel;

public class Subtotal extends XmlModel {

    @XmlField(name = "vDescSubtot", mandatory = true, clearable = false, type= XmlFieldType.NUMBER, minLength = 3, maxLength = 15, maxDecimals = 2)
    private String discountSubtotal;

    @XmlField(name = "vAcresSubtot", mandatory = true, clearable = false, type= XmlFieldType.NUMBER, minLength = 3, maxLength = 15, maxDecimals = 2)
    private String surchargeSubtotal;

    @XmlField(name = "vCFeLei12741", mandatory = true, clearable = false, type= XmlFieldType.NUMBER, minLength = 3, maxLength = 15, maxDecimals = 2)
    private String lawAmount;

    public String getDiscountSubtotal() {
        return discountSubtotal;
    }

    /**
     * Named after the element rather than the field; it stores the text without checking the
     * limits above, as do the other setters.
     */
    public void setVDescSubtot(String discountSubtotal) throws Exception
    {
        this.discountSubtotal = discountSubtotal;
    }

    public String getSurchargeSubtotal() {
        return surchargeSubtotal;
    }

    public void setSurchargeSubtotal(String surchargeSubtotal) throws Exception {
        this.surchargeSubtotal = surchargeSubtotal;
    }

    public String getLawAmount() {
        return lawAmount;
    }

    public void setLawAmount(String lawAmount) throws Exception {
        this.lawAmount = lawAmount;
    }
}
