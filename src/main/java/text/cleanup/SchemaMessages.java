/*
 * Turns schema validation errors for an XML document into readable messages labelled by field.
 * buildErrorMessages validates the document with ErrorCollectingHandler and reads labels and
 * occurrence bounds from a schema layout with SchemaParser. It then passes each raw parser message
 * through formatMessage. formatMessage reduces the message to its cvc code and fills ten
 * MessageFormat arguments from the quoted parts, the schema labels and the document positions. It
 * then looks up the pattern in the pt-BR "xsd_messages" bundle, falling back to the raw message
 * when the lookup or the formatting fails.
 */
package text.cleanup;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SchemaMessages {
    /**
     * The parse does not validate but is namespace-aware, because SchemaParser matches tags by
     * localName. The schema resource's URI becomes the system id.
     */
    public static SchemaParser parseSchemaTypes(String schemaFileName) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        SchemaParser handler = new SchemaParser();
        XMLReader reader = parser.getXMLReader();
        reader.setContentHandler(handler);
        reader.setErrorHandler(handler);
        URL schemaPath = SchemaMessages.class.getResource(schemaFileName);
        String systemId = schemaPath.toURI().toASCIIString();
        InputSource inputSource = new InputSource(systemId);
        inputSource.setSystemId(systemId);
        inputSource.setPublicId(schemaPath.getFile());
        reader.parse(inputSource);
        return handler;
    }

    /**
     * Validation errors reach the handler's error callback and parsing goes on; only a fatal error
     * stops it, and that error propagates out of this method.
     */
    public static ErrorCollectingHandler parseValidatedDocument(String sxeXml, String schemaFile) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // the document comes from outside, so DOCTYPE declarations (and with them external entities) are refused
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        URL schemaPath = SchemaMessages.class.getResource(schemaFile);
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        factory.setSchema(schemaFactory.newSchema(schemaPath));
        SAXParser parser = factory.newSAXParser();
        ErrorCollectingHandler handler = new ErrorCollectingHandler();
        byte[] byteArray = sxeXml.getBytes(StandardCharsets.UTF_8);
        parser.parse(new ByteArrayInputStream(byteArray), handler);
        return handler;
    }

    public static Map<FieldInfo, List<String>> buildErrorMessages(String sxeXml) throws Exception {
        // FieldInfo does not override equals, so keys are instances. Errors on the same schema
        // field share the entry that findField returns, while each placeholder below gets its own
        // entry.
        Map<FieldInfo, List<String>> messages = new HashMap<>();
        ErrorCollectingHandler handler = parseValidatedDocument(sxeXml, "/PL_010b_NT2025_002_v1.30/nfe_v4.00.xsd");
        SchemaParser schemaParser = parseSchemaTypes("/PL_010b_NT2025_002_v1.30/leiauteNFe_v4.00.xsd");
        List<FieldInfo> schemaFields = schemaParser.getRootFields();
        List<ElementInfo> documentElements = handler.getElements();

        for (var entry : handler.getErrors().entrySet()) {
            ElementInfo elementInfo = entry.getKey();

            FieldInfo fieldInfo = findField(elementInfo.getName(), schemaFields);
            // Elements the layout does not know get a placeholder that uses the dotted path as
            // both its name and its label.
            if (fieldInfo == null) {
                fieldInfo = new FieldInfo();
                fieldInfo.setName(elementInfo.getName());
                fieldInfo.setLabel(elementInfo.getName());
            }

            // formatMessage returns null for messages it suppresses; those and empty results are
            // dropped.
            var formatted = entry.getValue().stream()
                    .map(msg -> formatMessage(elementInfo, msg, schemaFields, documentElements))
                    .filter(msg -> Objects.nonNull(msg) && !msg.isEmpty())
                    .toList();

            messages.computeIfAbsent(fieldInfo, f -> new ArrayList<>()).addAll(formatted);
        }

        return messages;
    }

    public static FieldInfo findField(String elementName, List<FieldInfo> schemaFields) {
        // Matches the full dotted path exactly. The first match in list order wins, and the result
        // is null if nothing matches.
        return schemaFields.stream()
                .filter(f -> elementName.equals(f.getName()))
                .findFirst()
                .orElse(null);
    }

    public static ElementInfo findElement(String elementName, Integer position, List<ElementInfo> elements) {
        // Keeps the last element with this path whose position equals the given one, with a null
        // on either side counting as a match. If there is none, it falls back to the first element
        // with the path, or null.
        ElementInfo result = elements.stream()
                .filter(e -> elementName.equals(e.getName()))
                .filter(e -> e.getPosition() == null || position == null || Objects.equals(e.getPosition(), position))
                .reduce(null, (accumulated, current) -> current);
        if (result == null) {
            result = elements.stream()
                    .filter(e -> elementName.equals(e.getName()))
                    .findFirst().orElse(null);
        }
        return result;
    }

    public static boolean hasElement(String elementName, List<ElementInfo> elements) {
        return elements.stream()
                .anyMatch(e -> elementName.equals(e.getName()));
    }

    public static String fieldLabel(String fieldName, List<FieldInfo> schemaFields) {
        // A path with no schema entry is returned as its own label.
        return schemaFields.stream()
                .filter(f -> fieldName.equals(f.getName()))
                .map(FieldInfo::getLabel)
                .findFirst()
                .orElse(fieldName);
    }

    private static String[] extractQuotedArgs(String message) {
        // Collects up to ten single-quoted substrings in order and leaves the unused slots null,
        // so "v 'x' of 'y'" gives x, y and then nulls.
        Pattern argMatcher = Pattern.compile("(')([^']+)(')");
        Matcher argGroups = argMatcher.matcher(message);
        String[] args = new String[10];
        int argCount = 0;
        while (argCount < args.length && argGroups.find()) {
            args[argCount++] = argGroups.group(2);
        }
        return args;
    }

    private static String substituteQuoted(String message, String[] args) {
        Pattern argMatcher = Pattern.compile("(')([^']+)(')");
        Matcher argGroups = argMatcher.matcher(message);
        int argCount = 0;
        while (argGroups.find()) {
            message = message.replace(argGroups.group(2), args[argCount++]);
        }
        return message;
    }

    private static String stripCvcDetail(String message) {
        // Keeps only the code before the first colon, so "cvc-complex-type.2.4.a: detail" becomes
        // "cvc-complex-type.2.4.a". Text before "cvc-" is kept, and text without this shape comes
        // back unchanged.
        return message.replaceFirst("(cvc-[^:]+)(:\\s*)(.+$)", "$1");
    }

    private static String getMessage(ResourceBundle bundle, String code) {
        // An unknown code throws MissingResourceException, which formatMessage catches.
        return bundle.getString(code);
    }

    private static List<String> extractBraceList(String text) {
        if (text == null) return null;
        // Reads the brace group only when it ends the text, so "{\"urn:x\":a}" yields [a]. Without
        // such a group the result is null.
        Pattern groupMatcher = Pattern.compile("(\\{)([^}]+)(}$)", Pattern.CASE_INSENSITIVE);
        Matcher match = groupMatcher.matcher(text);
        if (!match.find())
            return null;
        return splitValues(match.group(2));
    }

    private static List<String> resolveFieldMessages(String root, String fieldListString, List<FieldInfo> fields) {
        // Looks up the label of root plus a dot plus each listed name, so root "r" with
        // "{\"urn:x\":a}" looks up "r.a". The result is null when nothing is listed.
        List<String> members = extractBraceList(fieldListString);
        if (members == null || members.isEmpty()) {
            return null;
        }
        return members.stream()
                .map(f -> root + "." + f)
                .map(f -> fieldLabel(f, fields))
                .toList();
    }

    public static long countElements(String elementName, List<ElementInfo> elements) {
        return elements.stream()
                .filter(e -> elementName.equals(e.getName()))
                .count();
    }

    public static long countElementsUpTo(String elementName, Integer position, List<ElementInfo> elements) {
        // The count at or before the position gives the 1-based occurrence: with the path stored
        // at positions 3, 9 and 15 and position 9, the result is 2. Null positions always count.
        return elements.stream()
                .filter(e -> elementName.equals(e.getName()))
                .filter(e -> e.getPosition() == null || position == null || e.getPosition() <= position)
                .count();
    }

    public static String formatMessage(ElementInfo elementInfo, String message, List<FieldInfo> schemaFields, List<ElementInfo> docElements) {
        String messageCode = stripCvcDetail(message);
        // Messages containing this type marker are suppressed, and buildErrorMessages drops the
        // null.
        if (message.contains("AnonType_nItemdetinfNFeTNFe"))
            return null;
        ResourceBundle bundle = ResourceBundle.getBundle("xsd_messages", new Locale("pt", "BR"));
        // slots 0-3 hold the quoted values of the parser message, slots 4-9 are filled in below
        String[] args = extractQuotedArgs(message);
        // Slot 4 is the element's schema label, or its dotted path when the layout has no entry
        // for it.
        args[4] = elementInfo.getName();
        FieldInfo foundField = findField(elementInfo.getName(), schemaFields);
        if (foundField != null) {
            args[4] = foundField.getLabel();
        }
        // Slot 5 comes from the brace list in the first quoted value. A single label stands alone,
        // several appear in List.toString form such as "[A, B]", and with no list it is the
        // element path.
        List<String> requiredFields = resolveFieldMessages(elementInfo.getName(), args[0], schemaFields);
        if (requiredFields == null) {
            args[5] = elementInfo.getName();
        } else {
            args[5] = (requiredFields.size() == 1) ? requiredFields.get(0) : requiredFields.toString();
        }
        // Slot 6 is built the same way from the second quoted value, but always in list form.
        List<String> providedFields = resolveFieldMessages(elementInfo.getName(), args[1], schemaFields);
        if (providedFields == null) {
            args[6] = elementInfo.getName();
        } else {
            args[6] = providedFields.toString();
        }
        // Slots 7 to 9 hold the label, minOccurs and maxOccurs of the child named by the first
        // quoted value, when the schema knows that child. Otherwise they stay null.
        if (args[0] != null) {
            FieldInfo requiredFieldInfo = findField(elementInfo.getName() + "." + args[0], schemaFields);
            if (requiredFieldInfo != null) {
                args[7] = requiredFieldInfo.getLabel();
                if (requiredFieldInfo.getMinOccurs() != null) {
                    args[8] = requiredFieldInfo.getMinOccurs().toString();
                }
                if (requiredFieldInfo.getMaxOccurs() != null) {
                    args[9] = requiredFieldInfo.getMaxOccurs().toString();
                }
            }
        }
        // For this code the brace list in the second quoted value is checked. The labels of the
        // listed fields that the schema marks required and the document lacks replace slot 4. The
        // code then gains ".required-field" or ".required-fields", which selects a different
        // bundle key.
        if (messageCode.equals("cvc-complex-type.2.4.a")) {
            List<FieldInfo> missingFields = new ArrayList<>();
            List<String> fieldNames = extractBraceList(args[1]);
            if (fieldNames != null) {
                for (String fieldName : fieldNames) {
                    FieldInfo fieldInfo = findField(elementInfo.getName() + "." + fieldName, schemaFields);
                    // hasElement searches the whole document, so a field present under any
                    // occurrence of the parent does not count as missing.
                    if (fieldInfo != null && fieldInfo.isRequired() && !hasElement(elementInfo.getName() + "." + fieldName, docElements)) {
                        missingFields.add(fieldInfo);
                    }
                }
            }
            if (!missingFields.isEmpty()) {
                args[4] = missingFields.stream().map(FieldInfo::getLabel).collect(Collectors.joining(", "));
                messageCode += ".required-field" + (missingFields.size() > 1 ? "s" : "");
            }
        }
        Map<ElementInfo, Long> elementCounts = new LinkedHashMap<>();
        String accumulator = elementInfo.getName();
        // Walks from the element's path up through its ancestors by dropping the last segment each
        // time. At the first level that occurs more than once in the document, slot 4 gets an
        // occurrence number and the walk stops. For "a.b.c" where only "a.b" repeats, the number
        // is that of the enclosing "a.b".
        while (accumulator != null && !accumulator.isEmpty()) {
            ElementInfo element = findElement(accumulator, elementInfo.getPosition(), docElements);
            long count = countElements(accumulator, docElements);
            if (count > 1) {
                long occurrence = countElementsUpTo(accumulator, elementInfo.getPosition(), docElements);
                FieldInfo elementField = findField(accumulator, schemaFields);
                if (accumulator.equals(elementInfo.getName())) {
                    // The erroring element itself repeats, so its label gets a suffix such as
                    // "Label (2 ª ocorrência)".
                    args[4] = String.format("%s (%d ª ocorrência)", args[4], occurrence);
                } else {
                    // An ancestor repeats, so its label and occurrence number are added.
                    // MessageFormat treats quotes specially only in the pattern, so the quotes
                    // inserted here appear literally in the output.
                    args[4] = String.format("%s' da %d ª ocorrência de '%s", args[4], occurrence, elementField.getLabel());
                }
                break;
            }
            elementCounts.put(element, count);
            int lastDotIndex = accumulator.lastIndexOf(".");
            if (lastDotIndex >= 0)
                accumulator = accumulator.substring(0, lastDotIndex);
            else
                break;
        }
        String resolvedMessage;
        try {
            // A missing key or a bad pattern falls back to the original parser message.
            String messagePattern = getMessage(bundle, messageCode);
            resolvedMessage = MessageFormat.format(messagePattern, (Object[]) args);
        } catch (Exception e) {
            e.printStackTrace();
            resolvedMessage = message;
        }
        return resolvedMessage
                .trim();
    }

    /**
     * Splits on commas and keeps the part after each entry's namespace prefix. When the whole
     * input starts with a double quote, a leading quoted prefix and colon are removed, so
     * "\"urn:x\":a, \"urn:x\":b" gives [a, b]. Otherwise the text after the first colon is kept,
     * so "p:a" gives "a", while an entry with no colon, or a colon first, is dropped. Empty
     * results are skipped.
     */
    public static List<String> splitValues(String input) {
        List<String> result = new ArrayList<>();
        input = input.trim();
        String[] values = input.split(",");

        for (var value : values) {
            String casted = "";
            if (input.startsWith("\"")) {
                casted = value.replaceFirst("\"[^\"]+\":", "");
            } else {
                int pos = value.indexOf(":");
                if (pos > 0)
                    casted = value.substring(pos + 1);
            }
            casted = casted.trim();
            if (!casted.isEmpty()) {
                result.add(casted);
            }
        }

        return result;
    }
}
