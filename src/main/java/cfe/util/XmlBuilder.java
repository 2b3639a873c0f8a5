/*
 * Wraps one DOM element created from a document so child builders, text elements and XmlGroup
 * nodes can be appended to it. The element is not attached to the document here, so the caller
 * must append getElement() where it belongs. Null children and null text values add nothing.
 */
package cfe.util;

import java.text.Normalizer;
import nfe.group.XmlGroup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XmlBuilder {

    private final Document document;
    private final Element element;

    public XmlBuilder(Document doc, String element) {
        this.document = doc;
        this.element = doc.createElement(element);
    }

    public Element getElement() {
        return this.element;
    }

    public Document getDocument() {
        return document;
    }

    public void setIntAttribute(String name, int value) {
        this.getElement().setAttribute(name, String.valueOf(value));
    }

    public void setAttribute(String name, String value) {
        this.getElement().setAttribute(name, value);
    }

    public void appendBuilder(XmlBuilder child) {
        if (child != null) {
            this.getElement().appendChild(child.getElement());
        }
    }

    public void appendNode(XmlGroup group) throws Exception {
        appendNodeNamed(group, null);
    }

    public void appendNodeNamed(XmlGroup group, String name) throws Exception {
        if(group == null) return;
        // appendNode passes a null name; a null node from buildXml adds nothing.
        Node node = group.buildXml(this.getDocument(), name);
        if (node == null) return;
        this.getElement().appendChild(node);
    }

    public void appendTextElement(String name, String value) {
        if (value == null) return;
        // NFD splits accented letters into a base letter plus a mark, and the ASCII filter drops
        // the mark, so ção becomes cao before trimming.
        value = Normalizer.normalize(value, Normalizer.Form.NFD);
        value = value.replaceAll("[^\\p{ASCII}]", "");
        value = value.trim();
        Element nElement = document.createElement(name);
        Text tElement = document.createTextNode(value);
        nElement.appendChild(tElement);
        element.appendChild(nElement);
    }

}
