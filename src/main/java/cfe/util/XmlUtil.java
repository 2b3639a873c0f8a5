/*
 * Static helpers shared by the models: DOM-to-string serialization, validation guards that throw
 * NfeValidationException with one message prefix plus the field name, zero-padding, BigDecimal
 * arithmetic on amount strings, and element lookups in a parsed document. Amount helpers parse
 * text with BigDecimal, so non-numeric text throws NumberFormatException.
 */
package cfe.util;

import exceptions.NfeValidationException;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import nfe.codigos.CodedEnum;
import nfe.group.XmlGroup;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlUtil {

    public static String toXmlString(Document doc) throws TransformerException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(bos);
        transformer.transform(source, result);
        // Bytes are decoded with the platform default charset; afterwards CRLF pairs and the
        // standalone="no" attribute text are removed.
        String xmlDocument = bos.toString();
        if (xmlDocument != null && !xmlDocument.isEmpty()) {
            xmlDocument = xmlDocument.replaceAll("\\r\\n", ""); xmlDocument = xmlDocument.replace(" standalone=\"no\"", "");
        }
        return xmlDocument;
    }

    /**
     * True for a null list or when every element is null or validates; stops at the first non-null
     * element whose validate() returns false.
     */
    public static <T extends XmlGroup> boolean allValid(List<T> list) throws Exception {
        if (list == null) return true;
        for (T element : list) {
            if (!isEmptyNode(element))
                return false;
        }
        return true;
    }

    public static boolean isBlank(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Returns true for null without calling validate(); otherwise returns what validate() gives.
     */
    public static <T extends XmlGroup> boolean isEmptyNode(T node) throws Exception {
        return node == null || node.validate();
    }

    /**
     * Null and empty text fail, but whitespace-only text passes, because isBlank does not trim.
     */
    public static void requireText(String text, String fieldName) throws NfeValidationException {
        if (isBlank(text)) throw new NfeValidationException("\u00c9 obrigat\u00f3rio informar " + fieldName);
    }

    public static void requireNotNull(Object object, String fieldName) throws NfeValidationException {
        if (object == null) throw new NfeValidationException("\u00c9 obrigat\u00f3rio informar " + fieldName);
    }

    public static void requireEitherText(String text1, String text2, String fieldName) throws NfeValidationException {
        if (isBlank(text1) && isBlank(text2)) throw new NfeValidationException("\u00c9 obrigat\u00f3rio informar " + fieldName);
    }

    public static void requireAnyText(String text1, String text2, String text3, String fieldName) throws NfeValidationException {
        if (isBlank(text1) && isBlank(text2) && isBlank(text3)) throw new NfeValidationException("\u00c9 obrigat\u00f3rio informar " + fieldName);
    }

    public static void requireAnyObject(Object object1, Object object2, Object object3, String fieldName) throws NfeValidationException {
        if (object1 == null && object2 == null && object3 == null) throw new NfeValidationException("\u00c9 obrigat\u00f3rio informar " + fieldName);
    }

    /**
     * Fails only when text is given while other is blank; both blank, both given, or only other
     * given all pass.
     */
    public static void requireTextIfOther(String other, String text, String fieldName) throws NfeValidationException {
        if (isBlank(other) && !isBlank(text)) throw new NfeValidationException("\u00c9 obrigat\u00f3rio informar " + fieldName);
    }

    /**
     * Object form of the same rule: throws when object is non-null while other is null.
     */
    public static void requireObjectIfOther(Object other, Object object, String fieldName) throws NfeValidationException {
        if (other == null && object != null) throw new NfeValidationException("\u00c9 obrigat\u00f3rio informar " + fieldName);
    }

    /**
     * Fails for a null enum and for an enum whose getCode() returns null.
     */
    public static void requireValue(CodedEnum codedEnum, String fieldName) throws NfeValidationException {
        if (codedEnum == null || codedEnum.getCode() == null)
            throw new NfeValidationException("\u00c9 obrigat\u00f3rio informar " + fieldName);
    }

    /**
     * Left-pads with zeros and never truncates: 7 with size 2 gives 07, null with size 3 gives
     * 000, and 1234 with size 2 stays 1234.
     */
    public static String padLeft(String text, int size) {
        if (text == null) text = "";
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < size) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }

    public static BigDecimal percentOf(String value, BigDecimal percentage) {
        return percentOf(toBigDecimal(value), percentage);
    }

    public static BigDecimal percentOf(BigDecimal value, String percentage) {
        return percentOf(value, toBigDecimal(percentage));
    }

    public static BigDecimal percentOf(String value, String percentage) {
        return percentOf(toBigDecimal(value), toBigDecimal(percentage));
    }

    /**
     * No rounding is done: 200 and 15 give 3000 times 0.01, which is 30.00 with scale 2; a null
     * argument throws NullPointerException.
     */
    public static BigDecimal percentOf(BigDecimal value, BigDecimal percentage) {
        return value.multiply(percentage).multiply(toBigDecimal("0.01"));
    }

    // Value left after taking the percentage off: value - value * percentage / 100
    public static BigDecimal reductionFactor(BigDecimal value, String percentage) {
        // With 200 and 15 this gives 200 minus 30.00, which is 170.00.
        return value.subtract(percentOf(value, percentage));
    }

    // Sum of two amounts where either may be missing; null when both are
    public static String sumAmounts(String text1, String text2) {
        // A single value is returned as given, without formatting; two values are added and
        // rounded, so 1.005 and 2 give 3.01.
        if (text1 == null || text2 == null) return text1 == null ? text2 : text1;
        return formatAmount(toBigDecimal(text1).add(toBigDecimal(text2)));
    }

    public static boolean isZero(String text) {
        // Null counts as zero, and the check uses signum, so 0.00 and 0 both count as zero.
        if (text == null) return true;
        BigDecimal bd = new BigDecimal(text);
        return bd.signum() == 0;
    }

    public static BigDecimal toBigDecimal(String text) {
        if (text == null) return null;
        return new BigDecimal(text);
    }

    /**
     * The result is not rounded, and its scale is the sum of both scales: 1.5 times 2.25 gives
     * 3.375.
     */
    public static BigDecimal multiplyStrings(String text1, String text2) {
        if (text1 == null || text2 == null) return null;
        BigDecimal bd1 = new BigDecimal(text1);
        BigDecimal bd2 = new BigDecimal(text2);
        return bd1.multiply(bd2);
    }

    public static String formatAmount(String text) {
        return formatAmount(toBigDecimal(text));
    }

    public static String formatAmount(BigDecimal bigDecimal) {
        if (bigDecimal == null) return null;
        // Rounds HALF_UP to two places, so 2.345 gives 2.35 and 7 gives 7.00.
        return bigDecimal.setScale(2, RoundingMode.HALF_UP).toString();
    }

    public static Node getFirstElement(Document doc, String name) {
        if (doc == null) return null;
        // Searches the whole document; item(0) is null when no element has the name.
        return doc.getElementsByTagName(name).item(0);
    }

    public static String getElementText(Document doc, String name) {
        Node node = getFirstElement(doc, name);
        if (node == null) return null;
        // getTextContent includes the text of all descendants, not just the direct text.
        return node.getTextContent();
    }

    public static String getChildText(Node parent, String name) {
        Node node = getChildNode(parent, name);
        if (node == null) return null;
        return node.getTextContent();
    }

    /**
     * Checks direct children only and compares node names, so a prefixed name must include its
     * prefix; the first match wins, and a null name throws NullPointerException when a child
     * exists.
     */
    public static Node getChildNode(Node parent, String name) {
        if (parent == null) return null;
        int size = parent.getChildNodes().getLength();
        for (int i = 0; i < size; i++) {
            Node node = parent.getChildNodes().item(i);
            if (name.equals(node.getNodeName())) {
                return node;
            }
        }
        return null;
    }

}
