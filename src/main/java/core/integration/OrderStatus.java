/*
 * Order states used by the integration, each with a code, a platform status code, an API status
 * name, a display label and a flag saying whether changes are sent to the API. Several states
 * share codes, so the lookups return the first match in declaration order.
 */
package core.integration;

public enum OrderStatus {

    SCHEDULED("06", "WAI", "HIDDEN","OCULTO", true),

    WAITING("00", "WAI", "WAITING","EM ESPERA", true),

    CONFIRMED("01", "APP", "APPROVED","APROVADO", true),

    READY_DELIVER("READY", "READY", "READY","PRONTO", false),

    READY("02", "TRA", "IN_TRANSIT","PRONTO PARA RETIRADA", true),

    DISPATCHED("02", "TRA", "IN_TRANSIT","EM TRÂNSITO", true),

    DELIVERED("03", "PRO", "DONE","ENTREGUE", true),

    WITHDRAWN("04", "PRO", "DONE","RETIRADO", true),

    REJECT("05", "REJ", "REJECTED","RECUSADO", true),

    CANCELLED("08", "ERR", "HIDDEN","CANCELADO", true);

    private final String code;

    private final String label;

    private final String apiStatus;

    private final String platformStatus;

    private final boolean alertable;

    /**
     * The second argument is the platform status and the third is the API status; the label comes
     * fourth.
     */
    OrderStatus(String code, String id, String status, String label, boolean alertable) {
        this.code = code;
        this.platformStatus = id;
        this.label = label;
        this.apiStatus = status;
        this.alertable = alertable;
    }

    public String getCode() {
        return code;
    }

    public String getPlatformStatus() {
        return platformStatus;
    }

    public String getLabel() {
        return label;
    }

    public String getApiStatus() {
        return apiStatus;
    }

    public boolean isAlertable() {
        return alertable;
    }

    /**
     * SCHEDULED and READY are skipped, so WAI resolves to WAITING, TRA to DISPATCHED and PRO to
     * DELIVERED. Null, empty or unknown text gives null.
     */
    public static OrderStatus fromPlatformStatus(String status) {

        if (status != null && !status.isEmpty()) {
            for (final OrderStatus e : values()) {
                if (e != SCHEDULED && e != READY && status.equals(e.getPlatformStatus())) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * The first match wins: HIDDEN gives SCHEDULED, IN_TRANSIT gives READY and DONE gives
     * DELIVERED. Null, empty or unknown text gives null.
     */
    public static OrderStatus fromApiStatus(String status) {

        if (status != null && !status.isEmpty()) {
            for (final OrderStatus e : values()) {
                if (status.equals(e.getApiStatus())) {
                    return e;
                }
            }
        }
        return null;
    }
}
