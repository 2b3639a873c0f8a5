/*
 * Names the two supported gateways and builds a new driver object for the chosen one.
 */
package tef.model;

import tef.TefGateway;
import tef.ntk.PgwebDriver;
import tef.sitef.SitefSession;

public enum GatewayType {
    PAYGO,
    SITEF;

    /**
     * Lookup ignores case, so "sitef" yields SITEF; an unknown name throws
     * IllegalArgumentException and a null name throws NullPointerException.
     */
    static GatewayType fromName(String name) {
        return GatewayType.valueOf(name.toUpperCase());
    }

    /**
     * Each call returns a new driver instance; a null argument throws NullPointerException at the
     * switch.
     */
    public static TefGateway createDriver(GatewayType gateway) {
        switch (gateway) {
            case PAYGO:
                return new PgwebDriver();
            case SITEF:
                return new SitefSession();
            default:
                return null;
        }
    }
}
