/*
 * Records, during a validating SAX parse, every element as an ElementInfo in document order, plus
 * each warning, error or fatal error tied to the element being processed. startElement copies the
 * current record, extends its dotted path and stores it, so stored records are never changed
 * afterwards. endElement copies again and drops the last path segment. Each error is keyed by a
 * fresh copy of the current record, carrying the position of the latest stored element with the
 * same path.
 */
package text.cleanup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ErrorCollectingHandler extends DefaultHandler {
    /**
     * ElementInfo does not override equals, so each recorded error becomes its own key, kept in
     * report order.
     */
    private final Map<ElementInfo, List<String>> errorsByElement = new LinkedHashMap<>();
    private final List<ElementInfo> elements = new ArrayList<>();
    private ElementInfo current = new ElementInfo();
    private final StringBuilder textBuffer = new StringBuilder();

    public List<ElementInfo> getElements() {
        return elements;
    }

    public Map<ElementInfo, List<String>> getErrors() {
        return errorsByElement;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        textBuffer.setLength(0);
        // Copying before appending leaves the parent record already in elements unchanged.
        this.current = this.current.copy();
        this.current.appendName(qName);
        // The position is the index this record takes in elements, 0 for the root.
        this.current.setPosition(elements.size());
        elements.add(this.current);
        // The copy still shares the parent's map, so a new one is set before this element's
        // attributes are added.
        this.current.setAttributes(new HashMap<>());
        if (attributes.getLength() == 0)
            return;
        for (int i = 0; i < attributes.getLength(); i++) {
            this.current.getAttributes().put(attributes.getQName(i), attributes.getValue(i));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = this.current.truncateName(qName);
        // From here the current record is not in elements, so text between siblings lands on no
        // stored element.
        this.current = this.current.copy();
        this.current.setName(name);
        this.current.setText(null);
        textBuffer.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text that arrives in several chunks is joined; the buffer is reset at every start and
        // end tag.
        textBuffer.append(ch, start, length);
        this.current.setText(textBuffer.toString());
    }

    @Override
    public void warning(SAXParseException e) {
        recordError(e);
    }

    @Override
    public void error(SAXParseException e) {
        recordError(e);
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        recordError(e);
        // Rethrowing ends the parse after the error has been stored.
        throw e;
    }

    private void recordError(SAXParseException e) {
        // Takes the last stored element whose path equals the current one, or the current record
        // itself when none matches.
        ElementInfo item = elements.stream()
                .filter(it -> it.getName().equals(this.current.getName()))
                .reduce(this.current, (elem, last) -> last);

        ElementInfo error = current.copy();
        error.setPosition(item.getPosition());

        errorsByElement.computeIfAbsent(error, k -> new ArrayList<>())
                .add(0, e.getMessage());
    }
}
