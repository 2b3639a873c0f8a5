/*
 * Holds one detail observation as an XmlModel: a field name of 1 to 20 characters and its text of
 * 1 to 60, both annotated as mandatory and not clearable.
 */
package cfe.detail;

import xml.binding.XmlField;
import xml.binding.XmlModel;

public class FiscalObservation extends XmlModel {

    @XmlField(name = "xCampoDet", mandatory = true, clearable = false, minLength = 1, maxLength = 20)
    private String fieldName;

    @XmlField(name = "xTextoDet", mandatory = true, clearable = false, minLength = 1, maxLength = 60)
    private String fieldText;

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Only assigns the value, so nothing in the body raises the declared Exception.
     */
    public void setXCampoDet(String fieldName) throws Exception
    {
        this.fieldName = fieldName;
    }

    public String getFieldText() {
        return fieldText;
    }

    public void setFieldText(String fieldText) throws Exception {
        this.fieldText = fieldText;
    }


}
