/*
 * Base for every XML group. buildXml stores the target Document and calls writeGroup, which by
 * default ignores the tag name and runs writeXml. A subclass writer must call openTag first,
 * because every write helper appends to currentTag. buildXml then returns that tag's element, or
 * null if no tag was ever opened. validate is separate and buildXml never calls it.
 */
package nfe.group;

import java.util.List;
import java.util.Objects;

import cfe.util.XmlBuilder;
import cfe.util.XmlUtil;
import nfe.codigos.CodedEnum;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XmlGroup {

    protected Document document;
    public XmlBuilder currentTag;

    public Document getDocument() {
        return document;
    }

    public Node buildXml(Document doc, String tagName) throws Exception {
        this.document = doc;
        writeGroup(tagName);
        // currentTag survives between calls, so repeating buildXml on an instance whose writer
        // opens no tag returns the element from the earlier build.
        if (currentTag == null) return null;
        return currentTag.getElement();
    }

    public XmlBuilder createTag(String tagName) {
        // Uses the Document stored by buildXml, so calling this before buildXml passes null.
        return new XmlBuilder(document, tagName);
    }

    public void openTag(String tagName) {
        currentTag = createTag(tagName);
    }

    public boolean validate() throws Exception {
        return true;
    }

    public void writeGroup(String tagName) throws Exception {
        writeXml();
    }

    public void writeXml() throws Exception {
    }

    public Element getCurrentElement() {
        return currentTag.getElement();
    }

    public void writeTag(XmlBuilder builder) throws Exception {
        currentTag.appendBuilder(builder);
    }

    public void writeChild(XmlGroup child) throws Exception {
        currentTag.appendNode(child);
    }

    public void writeNamedChild(String tagName, XmlGroup child) throws Exception {
        currentTag.appendNodeNamed(child, tagName);
    }

    /**
     * A null enum is passed on as null text rather than skipped.
     */
    public void writeEnumField(String tag, CodedEnum value) {
        currentTag.appendTextElement(tag, value == null ? null : value.getCode());
    }

    public <T extends XmlGroup> void writeChildren(List<T> children) throws Exception {
        // A null list writes nothing; each element goes through writeChild in list order.
        if (!Objects.nonNull(children)) return;
        for (XmlGroup child : children) {
            writeChild(child);
        }
    }

    public void writeField(String tag, String value) {
        // Sets an attribute on the current tag instead of appending a child element.
        this.currentTag.setAttribute(tag, value);
    }

    public void writeIntField(String tag, int value) {
        currentTag.appendTextElement(tag, String.valueOf(value));
    }

    public void writeIntegerField(String tag, Integer value) {
        currentTag.appendTextElement(tag, value == null ? null : value.toString());
    }

    public void writeDoubleField(String tag, Double value) {
        currentTag.appendTextElement(tag, value == null ? null : value.toString());
    }

    public void writeValue(String tag, String value) {
        currentTag.appendTextElement(tag, value);
    }

    public void writeValueIfPresent(String tag, String value) {
        // Skips the element whenever XmlUtil.isZero reports the value as zero.
        if (!XmlUtil.isZero(value)) {
            currentTag.appendTextElement(tag, value);
        }
    }
}
