/*
 * Value kinds; only NUMBER gets extra checks, in validateValue.
 */
package xml.binding;

public enum XmlFieldType {
    NUMBER,
    STRING,
    DATE
}
