/*
 * Declares seven named processing states with no extra data beyond name and ordinal.
 */
package core.enums;

public enum ProcessingStatus {
    PENDING,
    CONTINGENCY,
    PROCESSING,
    UNSUCCESSFULLY,
    TRANSMITTED,
    CANCELED,
    WEAROUT
}
