/*
 * Runtime retention lets ModelValidator read this annotation by reflection; -1 and empty arrays
 * mean the check is off.
 */
package app.validation.annotation;

import core.enums.FieldType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Validate {
	boolean required() default false;

	FieldType type() default FieldType.STRING;

	int minLength() default -1;

	int maxLength() default -1;

	/**
	 * Applied only when above zero, unlike the other -1 sentinels.
	 */
	int exactLength() default -1;

	String[] allowedValues() default {};

	boolean unique() default false;

	boolean ignoreCase() default false;

	String label() default "";

	int maxValue() default -1;

	int minValue() default -1;

	/**
	 * Used only with exactly two values: minimum, then maximum.
	 */
	double[] range() default {};

	int greaterThan() default -1;

	int maxDecimals() default -1;

}
