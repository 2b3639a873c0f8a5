/*
 * Base class for reflection-driven XML binding. Subclasses declare fields annotated with XmlField;
 * fromXml fills them from a DOM element, while toXml writes them out and validates each value.
 * Both walk getDeclaredFields, so only a class's own fields count, and nested models or lists of
 * them recurse through the same methods. toXml records the element's tag name before calling the
 * shouldSerialize hook, which subclasses override to skip an element or to reject conflicting
 * alternatives through checkExclusive. Every error message reuses that tag name.
 */
package xml.binding;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class XmlModel {
    /**
     * Set at the start of each toXml call and read only by the error messages in validateValue and
     * checkExclusive.
     */
    private String tagName;

    /**
     * Counts the characters after the first dot: "12.345" gives 6 - 2 - 1 = 3, and "12" gives 0.
     */
    private int countDecimals(String value) {
        int i = value.indexOf(".");
        return i < 0 ? 0 : value.length() - i - 1;
    }

    /**
     * Fills this object from element and returns it, so a nested read can be assigned in one step.
     */
    protected XmlModel fromXml(Element element, boolean lenient) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        for ( Field field : this.getClass().getDeclaredFields() ) {
            field.setAccessible(true);
            XmlField fieldDescription = field.getAnnotation(XmlField.class);

            if ( fieldDescription != null ) {
                // In lenient mode each clearable field is set to null and not read at all, so only
                // fields marked clearable = false come from the XML; vCOFINS, which is clearable
                // by default, ends up null.
                if (fieldDescription.clearable() && lenient) {
                    field.set(this, null);
                } else if ( fieldDescription.attribute() ) {
                    // DOM getAttribute returns an empty string, not null, when the attribute is
                    // absent, so the field becomes "".
                    field.set(this, element.getAttribute(fieldDescription.name()));
                } else {
                    // getElementsByTagName matches descendants at any depth in document order, so
                    // a same-named element inside a nested child can match too.
                    NodeList nodeList = element.getElementsByTagName(fieldDescription.name());
                    // When no element matches, the field keeps whatever value it held before the
                    // call.
                    if ( nodeList == null || nodeList.getLength() < 1 ) continue;
                    if ( field.getType() == List.class ) {
                        ParameterizedType listType = (ParameterizedType) field.getGenericType();
                        Type[] types = listType.getActualTypeArguments();

                        // A list holds models only when its type argument's direct superclass is
                        // XmlModel; each match then becomes a new instance built with the
                        // no-argument constructor. Other lists collect each match's text content.
                        if ( types.length > 0 && Class.forName(types[0].getTypeName()).getSuperclass() == XmlModel.class) {
                            List<Object> objects = new ArrayList<>();
                            for (int i = 0; i < nodeList.getLength(); i++) {
                                objects.add(((XmlModel) Class.forName(types[0].getTypeName()).newInstance()).fromXml((Element) nodeList.item(i), lenient));
                            }
                            field.set(this, objects);
                        } else {
                            List<Object> objects = new ArrayList<>();
                            for (int i=0; i < nodeList.getLength(); i++) objects.add(nodeList.item(i).getTextContent());
                            field.set(this, objects);
                        }
                    } else if ( field.getType().getSuperclass() == XmlModel.class ) {
                        field.set(this, ((XmlModel) field.getType().newInstance()).fromXml((Element) nodeList.item(0), lenient));
                    } else {
                        // Takes the whole text content of the first match, which includes the text
                        // of any child elements.
                        field.set(this, nodeList.item(0).getTextContent());
                    }
                }
            }
        }
        return this;
    }

    /**
     * Writes this object's annotated fields into element and returns it, or returns null when
     * shouldSerialize says to skip it. Elements follow the order getDeclaredFields returns.
     * lenient only relaxes the rules for missing mandatory values; validateValue throws in both
     * modes.
     */
    protected Element toXml(Element element, Document document, boolean lenient) throws Exception {
        // Recorded before shouldSerialize, so that a checkExclusive error raised there already
        // names this element.
        tagName = element.getTagName();
        if ( !shouldSerialize() ) return null;

        for ( Field field : this.getClass().getDeclaredFields() ) {
            field.setAccessible(true);
            XmlField fieldDescription = field.getAnnotation(XmlField.class);

            if ( fieldDescription != null ) {
                if ( field.get(this) != null ) {
                    if ( field.getType() == List.class ) {
                        List listField = (List) field.get(this);
                        // An empty list counts as missing. Strict mode throws if the field is
                        // mandatory; lenient mode writes one empty element, but only when
                        // emitEmpty is set.
                        if ( listField.isEmpty() ) {
                            if (fieldDescription.mandatory()) {
                                if ( !lenient ) throw new XmlBindingException(String.format("É obrigatório informar o campo (%s.%s)", tagName, fieldDescription.name()));
                                else if (fieldDescription.emitEmpty()) {
                                    element.appendChild(createTextElement(document, fieldDescription.name(), ""));
                                }
                            }
                        } else {
                            // Whether the items are models is decided from the first item alone,
                            // whose class must directly extend XmlModel. Text items are written
                            // through toString without validateValue.
                            if ( listField.get(0).getClass().getGenericSuperclass() == XmlModel.class) {
                                for (XmlModel listItem : (List<XmlModel>) listField) {
                                    element.appendChild(listItem.toXml(document.createElement(fieldDescription.name()), document, lenient));
                                }
                            } else {
                                for (Object o : listField) {
                                    element.appendChild(createTextElement(document, fieldDescription.name(), o.toString()));
                                }
                            }
                        }
                    } else if (isNestedEntity(field)) {
                        element.appendChild(((XmlModel) field.get(this)).toXml(document.createElement(fieldDescription.name()), document, lenient));
                    } else if ( fieldDescription.attribute() ) {
                        // Attribute values are validated like element text but written as given,
                        // without the ASCII folding done in createTextElement.
                        element.setAttribute(fieldDescription.name(), validateValue(fieldDescription, field.get(this).toString()));
                    } else {
                        element.appendChild(createTextElement(document, fieldDescription.name(), validateValue(fieldDescription, field.get(this).toString())));
                    }
                } else if (fieldDescription.mandatory()) {
                    // A null mandatory field throws in strict mode; for example, a CofinsAliquota
                    // with a null vBC fails with a message naming COFINSAliq.vBC. In lenient mode
                    // the field is omitted unless emitEmpty asks for an empty element.
                    if ( !lenient ) throw new XmlBindingException(String.format("É obrigatório informar o campo (%s.%s)", tagName, fieldDescription.name()));
                    else if ( fieldDescription.emitEmpty() ) {
                        element.appendChild(createTextElement(document, fieldDescription.name(), ""));
                    }
                }
            }
        }
        return element;
    }

    /**
     * Builds a text-only element after folding value to ASCII. NFD splits each accented letter
     * into its base letter and a combining mark, left curly quotes become straight ones, and
     * remaining non-ASCII characters are dropped, so "Ação" becomes "Acao". Validation ran before
     * this folding, so the lengths checked belong to the original text.
     */
    private Element createTextElement(Document document, String name, String value) {
        Element element = document.createElement(name);
        // the DOM escapes <, > and & itself when the document is written
        element.appendChild(document.createTextNode(Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("“", "\"")
                .replaceAll("‘", "'")
                .replaceAll("[^\\p{ASCII}]","")
        ));
        return element;
    }

    /**
     * Decides from the runtime class of the value, not the declared type. Only a direct XmlModel
     * subclass qualifies, since for such a class getGenericSuperclass returns XmlModel.class
     * itself.
     */
    private boolean isNestedEntity(Field field) throws IllegalAccessException {
        return field.get(this).getClass().getGenericSuperclass() == XmlModel.class;
    }

    /**
     * Applies the annotation's checks in a fixed order and returns value unchanged when all of
     * them pass. The first failure throws XmlBindingException with a message naming tagName, the
     * field and the offending value.
     */
    private String validateValue(XmlField fieldDescription, String value) throws Exception {
        if ( fieldDescription.allowedValues().length > 0 ) {
            // allowedValues compares exact strings, so a CST of "1" is rejected even though "01"
            // is allowed.
            List<String> stringList = Arrays.asList(Arrays.stream(fieldDescription.allowedValues()).toArray(String[]::new));
            if ( !stringList.contains(value) ) {
                throw new XmlBindingException(String.format(
                        "O conteúdo do campo (%s.%s) não esta entre as opções possíveis %s, valor informado: \"%s\".",
                        tagName,
                        fieldDescription.name(),
                        stringList.toString(),
                        value
                        ));
            }
        }

        // Length checks use the value with every dot removed: "100.00" measures 5, while a vBC of
        // "0.5" measures 2 and fails minLength 3.
        String _value = value.replace(".", "");

        if ( fieldDescription.allowedLengths().length > 0 ) {
            List<Integer> stringList = Arrays.asList( Arrays.stream(fieldDescription.allowedLengths()).boxed().toArray(Integer[]::new));
            if ( !stringList.contains(_value.length()) ) {
                throw new XmlBindingException(String.format(
                        "O tamanho do campo (%s.%s) não esta entre as opções possiveis %s, valor informado: \"%s\".",
                        tagName,
                        fieldDescription.name(),
                        stringList.toString(),
                        value
                ));
            }
        }

        // Zero disables this check; a CST of "01" measures 2 and passes exactLength 2.
        if ( fieldDescription.exactLength() != 0 && _value.length() != fieldDescription.exactLength() ) {
            throw new XmlBindingException(String.format(
                    "O tamanho do campo (%s.%s) deve ser de %d caracteres, valor informado: \"%s\".",
                    tagName,
                    fieldDescription.name(),
                    fieldDescription.exactLength(),
                    value
            ));
        }

        // minLength defaults to 0, which every length satisfies, so this check needs no guard.
        if ( _value.length() < fieldDescription.minLength() ) {
            throw new XmlBindingException(String.format(
                    "O tamanho minimo para o campo (%s.%s) é de %d caracteres, valor informado: \"%s\".",
                    tagName,
                    fieldDescription.name(),
                    fieldDescription.minLength(),
                    value
            ));
        }

        if ( fieldDescription.maxLength() > 0 ) {
            if ( _value.length() > fieldDescription.maxLength() ) {
                throw new XmlBindingException(String.format(
                        "O tamanho maximo permitido para o campo (%s.%s) é de %d caracteres, valor informado: \"%s\".",
                        tagName,
                        fieldDescription.name(),
                        fieldDescription.maxLength(),
                        value
                ));
            }
        }

        // Only NUMBER fields must parse as a BigDecimal; STRING and DATE values pass with just the
        // checks above. The parse uses the original value, dots included.
        if ( fieldDescription.type().equals(XmlFieldType.NUMBER) ) {
            BigDecimal valueNumber;
            try {
                valueNumber = new BigDecimal(value);
            } catch (Exception e) {
                throw new XmlBindingException( String.format(
                    "O campo (%s.%s) deve ser númerico, valor informado: \"%s\".",
                    tagName,
                    fieldDescription.name(),
                    value
                ));
            }

            // -1 disables the lower bound and 0 disables the upper one, so a maximum of 0 cannot
            // be declared. compareTo ignores scale, so "10.00" equals a bound of 10.
            if ( fieldDescription.minValue() > -1 && new BigDecimal(fieldDescription.minValue()).compareTo(valueNumber) > 0) {
                throw new XmlBindingException(String.format(
                    "O valor informado para o campo (%s.%s) é menor que o minimo permitido de %d, valor informado \"%s\"",
                    tagName,
                    fieldDescription.name(),
                    fieldDescription.minValue(),
                    value
                ));
            }

            if ( fieldDescription.maxValue() > 0 && valueNumber.compareTo(new BigDecimal(fieldDescription.maxValue())) > 0) {
                throw new XmlBindingException(String.format(
                        "O valor informado para o campo (%s.%s) é maior que o maximo permitido de %d, valor informado \"%s\"",
                        tagName,
                        fieldDescription.name(),
                        fieldDescription.maxValue(),
                        value
                ));
            }

            // maxDecimals defaults to 0, so a NUMBER field that does not set it rejects any
            // fraction: "5.0" fails while "5" passes.
            if ( countDecimals(value) > fieldDescription.maxDecimals() ) {
                throw new XmlBindingException( String.format(
                    "O campo (%s.%s) deve ter até %d casas decimais, valor informado: \"%s\".",
                    tagName,
                    fieldDescription.name(),
                    fieldDescription.maxDecimals(),
                    value
                ));
            }
        }

        return value;
    }

    /**
     * Throws when more than one annotated, non-null field holds a value whose class directly
     * implements o; getInterfaces does not see an interface inherited from a superclass. Example:
     * with both aliquota and others set on a CofinsGroup, attributes becomes [COFINSAliq,
     * COFINSOutr] and the call throws.
     */
    protected void checkExclusive(Class<? extends Object> o) throws Exception {
        List<String> attributes = new ArrayList<>();
        for (Field field : this.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            if (field.get(this) != null) {
                XmlField fieldName = field.getAnnotation(XmlField.class);
                if ( fieldName != null ) {
                    if ( Arrays.stream(field.get(this).getClass().getInterfaces()).anyMatch(i -> i == o) ) {
                        attributes.add(fieldName.name());
                    }
                }
            }
        }
        if ( attributes.size() > 1 ) {
            throw new XmlBindingException(String.format(
                "Informação de (%s) duplicada, é possivel informar apenas um dos campos entre estes informados %s.",
                tagName,
                attributes.toString()
            ));
        }
    }

    /**
     * Hook that toXml calls after setting tagName; returning false makes toXml return null without
     * writing or validating any field.
     */
    protected boolean shouldSerialize() throws Exception {
        return true;
    }
}
