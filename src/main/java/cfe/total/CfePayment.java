/*
 * Describes one payment entry with a method code, an amount, a three-digit admin code, an
 * authorization text and a change amount that can only be read. Every field here is optional in
 * its annotation; PaymentList marks the list of entries as mandatory instead.
 */
package cfe.total;

import xml.binding.XmlField;
import xml.binding.XmlFieldType;
import xml.binding.XmlModel;

public class CfePayment extends XmlModel {

    /**
     * Exactly two digits taken from a fixed set, so a two-digit value that is not in the list,
     * such as 06, is not allowed.
     */
    @XmlField(name = "cMP", clearable = false, type= XmlFieldType.NUMBER, exactLength = 2, allowedValues = {"01","02","03","04","05",
            "10","11","12","13","15","16","17","18","19","90","99"})
    private String methodCode;

    @XmlField(name = "vMP", clearable = false, type= XmlFieldType.NUMBER, minLength = 3, maxLength = 15, maxDecimals = 2)
    private String amount;

    @XmlField(name = "cAdmC", clearable = false, type= XmlFieldType.NUMBER, exactLength = 3)
    private String adminCode;

    @XmlField(name = "cAut", clearable = false, type= XmlFieldType.STRING, minLength = 1, maxLength = 20)
    private String authorization;

    /**
     * Declares no limits and has no setter, only the getter below.
     */
    @XmlField(name = "vTroco")
    private String change;

    public String getMethodCode() {
        return methodCode;
    }

    public void setCMP(String methodCode) throws Exception
    {
        this.methodCode = methodCode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) throws Exception {
        this.amount = amount;
    }

    public String getAdminCode() {
        return adminCode;
    }

    public void setAdminCode(String adminCode) throws Exception {
        this.adminCode = adminCode;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getChange() {
        return change;
    }
}
