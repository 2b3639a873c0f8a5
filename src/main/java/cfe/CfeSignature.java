package cfe;

import xml.binding.XmlField;
import xml.binding.XmlModel;

/**
 * Informações adicionais do CF-e (infAdic).
 */
public class CfeSignature extends XmlModel {

    @XmlField(name = "infCpl", clearable = false, maxLength = 5000)
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
