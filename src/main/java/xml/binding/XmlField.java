/*
 * Runtime-kept field annotation that XmlModel reads to name the element or attribute and to set
 * validation. Zero disables the length limits and maxValue, and -1 disables minValue.
 */
package xml.binding;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XmlField {
    String name();
    boolean emitEmpty() default false;
    boolean attribute() default false;
    boolean mandatory() default false;
    boolean clearable() default true;
    XmlFieldType type() default XmlFieldType.STRING;
    int exactLength()  default 0;
    int minLength()  default 0;
    int maxLength() default 0;
    int maxDecimals() default 0;
    int[] allowedLengths() default {};
    int minValue() default -1;
    int maxValue()  default 0;
    String[] allowedValues() default {};
}
