/*
 * Reads an XML schema with SAX and fills complexTypes with the documented elements of each named
 * complexType. Each entry has a dotted name relative to its type, the type attribute as its path,
 * its occurrence bounds and a label from its first text. One working FieldInfo, currentField,
 * carries the current path: element start tags append their name, and matching end tags strip it
 * again. An anonymous complexType therefore keeps its children under the enclosing element's path.
 * getRootFields then expands the "TNFe" type recursively into full paths under "NFe".
 */
package text.cleanup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SchemaParser extends DefaultHandler {
    private static final String COMPLEX_TYPE_TAG = "complexType";
    private static final String ELEMENT_TAG = "element";
    private static final String SEQUENCE_TAG = "sequence";
    private static final String CHOICE_TAG = "choice";
    /**
     * Holds one entry per open complexType or element tag, so endElement knows whether the closing
     * tag has a name to remove.
     */
    private final Stack<FieldInfo> elementStack = new Stack<>();
    public final Map<String, List<FieldInfo>> complexTypes = new HashMap<>();
    private FieldInfo currentField = new FieldInfo();
    String currentComplexType = "";
    /**
     * Hold the bounds of the most recently opened sequence or choice, used as defaults for
     * elements that declare none.
     */
    String groupMinOccurs = null;
    String groupMaxOccurs = null;

    public SchemaParser() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        List<String> relevantElements = Arrays.asList(COMPLEX_TYPE_TAG, ELEMENT_TAG, SEQUENCE_TAG, CHOICE_TAG);
        if (!relevantElements.contains(localName))
            return;
        if (Arrays.asList(SEQUENCE_TAG, CHOICE_TAG).contains(localName)) {
            this.groupMinOccurs = attributes.getValue("minOccurs");
            this.groupMaxOccurs = attributes.getValue("maxOccurs");
            return;
        }
        String name = attributes.getValue("name");
        FieldInfo field = new FieldInfo();
        field.setName(name);
        field.setKind(localName);
        elementStack.push(field);
        // Unnamed tags, such as an anonymous complexType, change nothing beyond their stack entry.
        if (name == null)
            return;
        if (ELEMENT_TAG.equals(localName)) {
            currentField.appendName(name);
        }
        if (COMPLEX_TYPE_TAG.equals(localName)) {
            currentComplexType = name;
            complexTypes.put(currentComplexType, new ArrayList<>());
            // Fields inside a named type start from an empty path, so their names are relative to
            // that type.
            currentField.setName("");
        }
        // Applied for a named complexType as well as for an element. Resetting the label lets the
        // next text become this tag's label.
        currentField.setPath(attributes.getValue("type"));
        currentField.parseMinOccurs(attributes.getValue("minOccurs"), groupMinOccurs);
        currentField.parseMaxOccurs(attributes.getValue("maxOccurs"), groupMaxOccurs);
        currentField.setLabel("");
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        String label = String.valueOf(ch, start, length);
        // Only the first text that survives cleaning becomes the label. Cleaned text that comes
        // out empty leaves the label empty, so a later chunk can still set it.
        if (currentField.hasLabel())
            return;
        label = DescriptionCleaner.cleanDescription(currentField, label);
        currentField.appendLabel(label);
        // Once a named field has a label it is stored, and the working field is replaced by a copy
        // so later path changes do not alter the stored entry.
        if (currentField.hasLabel() && currentField.hasName()) {
            if (!currentComplexType.isEmpty()) {
                complexTypes.get(currentComplexType).add(currentField);
            }
            currentField = currentField.copy();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        List<String> relevantElements = Arrays.asList(COMPLEX_TYPE_TAG, ELEMENT_TAG, SEQUENCE_TAG, CHOICE_TAG);
        if (!relevantElements.contains(localName))
            return;

        if (Arrays.asList(SEQUENCE_TAG, CHOICE_TAG).contains(localName)) {
            // Both bounds are cleared when the group's end tag arrives.
            this.groupMinOccurs = null;
            this.groupMaxOccurs = null;
            return;
        }

        FieldInfo element = elementStack.pop();
        // A tag with no name, or one whose kind differs from the popped entry, leaves the path
        // unchanged.
        if (!localName.equals(element.getKind()) || !element.hasName())
            return;
        if (COMPLEX_TYPE_TAG.equals(localName)) {
            currentComplexType = "";
        } else {
            currentField.truncateName(element.getName());
        }
    }

    public List<FieldInfo> getRootFields() {
        List<FieldInfo> fields = complexTypes.get("TNFe");
        // Returns an empty list when no "TNFe" type was parsed.
        return expandFields("NFe", fields, complexTypes);
    }

    /**
     * Each field is copied and prefixed, so stored entries stay relative and can be expanded under
     * several parents. A field whose path names a parsed complex type is followed by that type's
     * fields under the longer prefix: prefix "NFe" and field "a" of type "T" holding "b" give
     * "NFe.a" then "NFe.a.b". Types not in the map add nothing.
     */
    public List<FieldInfo> expandFields(String prefix, List<FieldInfo> fields, Map<String, List<FieldInfo>> expandableFields) {
        List<FieldInfo> results = new ArrayList<>();
        if (fields == null)
            return results;
        for (FieldInfo field : fields) {
            FieldInfo expanded = field.copy();
            String newPrefix = prefix + ".";
            expanded.setName(newPrefix + expanded.getName());
            results.add(expanded);
            if (!field.hasPath())
                continue;
            List<FieldInfo> newFields = expandFields(newPrefix + field.getName(), expandableFields.get(field.getPath()), expandableFields);
            results.addAll(newFields);
        }
        return results;
    }
}
