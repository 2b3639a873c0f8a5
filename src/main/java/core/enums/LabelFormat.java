/*
 * Enumerates three label formats, BPLA, BPLB and PDF, with no fields or behavior.
 */
package core.enums;

public enum LabelFormat {
	BPLA, BPLB, PDF
}
