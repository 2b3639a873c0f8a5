/*
 * Maps the remote numeric status codes to named order states. fromCode returns the first status
 * whose code list contains the code, or null for a null, empty or unknown code; e.g. "6" gives
 * CANCELLED.
 */
package core.integration;

import java.util.Arrays;
import java.util.List;

public enum NeemoOrderStatus {
    NEW("0"),
    CONFIRMED("1"),
    DISPATCHED("4"),
    DELIVERED("2"),
    REJECTED("3"),
    CANCELLED("5", "6", "7");

    private final List<String> codes;

    NeemoOrderStatus(String... codes) {
        this.codes = Arrays.asList(codes);
    }

    public static NeemoOrderStatus fromCode(String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        for (NeemoOrderStatus status : values()) {
            if (status.getCodes().contains(code)) {
                return status;
            }
        }
        return null;
    }

    public List<String> getCodes() {
        return codes;
    }
}
