package app.validation.rule;

/**
 * A rule returns null when the value passes and a message naming the field when it fails.
 */
public interface Rule {
	String validate(String fieldName, Object value);
}
