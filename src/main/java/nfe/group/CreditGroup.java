/*
 * Holds three string values for a gCred group and writes them as cCredPresumido, pCredPresumido
 * and vCredPresumido, in that order.
 */
package nfe.group;

public class CreditGroup extends XmlGroup {

    /**
     * Stored as strings exactly as given; this class does no numeric parsing or formatting.
     */
    private String presumedCreditCode;
    private String presumedCreditRate;
    private String presumedCreditValue;

    public String getCode() {
        return this.presumedCreditCode;
    }

    public void setCode(String presumedCreditCode) {
        this.presumedCreditCode = presumedCreditCode;
    }

    public String getRate() {
        return this.presumedCreditRate;
    }

    public void setRate(String presumedCreditRate) {
        this.presumedCreditRate = presumedCreditRate;
    }

    public String getValue() {
        return this.presumedCreditValue;
    }

    public void setValue(String presumedCreditValue) {
        this.presumedCreditValue = presumedCreditValue;
    }

    @Override
    public boolean validate() throws Exception {
        return true;
    }

    @Override
    public void writeXml() throws Exception {
        openTag("gCred");
        writeValue("cCredPresumido", getCode());
        writeValue("pCredPresumido", getRate());
        writeValue("vCredPresumido", getValue());
    }
}
