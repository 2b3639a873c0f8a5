/*
 * Lists delivery platforms with a display name, an integrated flag and two optional lookup codes,
 * and resolves a platform from an incoming code pair. resolve tries three passes in a fixed order
 * and stops at the first hit: the explicit code, then the constant name, then the alternative
 * code, each ignoring case.
 */
package core.enums;

import app.system.FormatUtils;

public enum DeliveryPlatform {


    IFOOD("iFood", false),
    DELIVERY_MUCH("Delivery Much", false),
    ORDERS_MIBEZO("Autoatendimento", true),
    DELIVERY_DIRETO("Delivery Direto", true),
    DELIVERY_PLUG("DeliveryPlug", true),
    NEEMO_DELIVERY("Neemo", false),
    NEEMO_DELIVERY_FRANCHISE("Neemo Franquia", false),
    RAPPI("Rappi", true),
    UBER_EATS("Uber Eats", false),
    /**
     * Display names repeat (IFOOD and IFOOD_V2 are both "iFood"), so a display name cannot
     * identify a constant.
     */
    IFOOD_V2("iFood", true),
    ACCON_DELIVERY("Accon Delivery", false),
    ACCON_DELIVERY_V2("Accon Delivery", true),
    ALLOY_DELIVERY("Alloy Delivery", false),
    AIQFOME("AiQfome", false),
    ANOTA_AI("Anota Ai", true),
    /**
     * OPEN_DELIVERY and FOOD99 share the alternative code "OPEN_DELIVERY". In the third pass
     * OPEN_DELIVERY wins because it is declared first.
     */
    OPEN_DELIVERY(null, "OPEN_DELIVERY", "Open Delivery", true),
    CARDAPIO_WEB("Cardapio Web", true),
    BELIEVERY("Wabiz Believery", true),
    ONPEDIDO("Onpedido", true),
    QUERO_DELIVERY("Quero Delivery", true),
    PEDIZAP("PediZAP", false),
    DELIVERY_ONE("Delivery One", true),
    MOBIZ("Mobiz Delivery", false),
    CORA("Cora", false),
    TRAY("Tray", false),
    FOOD99("99FOOD", "OPEN_DELIVERY", "99Food", true),
    KEETA_DELIVERY("Keeta", true),
    GOOMER("Goomer", true),
    FOODY_DELIVERY("Foody Delivery", false),
    FIDELITY("Fidelidade", false)

    ;

    private final String code;
    private final String alternativeCode;
    private final String displayName;
    private final boolean integrated;

    
    /**
     * The short form leaves both codes null, so these constants can be matched in resolve only by
     * name.
     */
    DeliveryPlatform(String displayName, boolean integrated) {
        this(null,  null, displayName, integrated);
    }

    DeliveryPlatform(String code,  String alternativeCode, String displayName, boolean integrated) {
        this.code = code;
        this.alternativeCode = alternativeCode;
        this.displayName = displayName;
        this.integrated = integrated;
    }


    /**
     * For example, resolve("99food", null) returns FOOD99 in the first pass, and
     * resolve("ifood_v2", null) returns IFOOD_V2 by name. resolve("x", "open_delivery") falls
     * through to the third pass and returns OPEN_DELIVERY.
     */
    public static DeliveryPlatform resolve(String code, String alternativeCode) {
        // A null code returns null even when alternativeCode would match.
        if (code == null) {
            return null;
        }

        for (DeliveryPlatform value : DeliveryPlatform.values()) {
            // Constants whose code FormatUtils.isEmptyText reports as empty are skipped; only
            // FOOD99 has a code here.
            if (!FormatUtils.isEmptyText(value.code) && value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }

        for (DeliveryPlatform value : DeliveryPlatform.values()) {

            if (value.name().equalsIgnoreCase(code)) {
                return value;
            }
        }

        if (alternativeCode == null) {
            return null;
        }

        for (DeliveryPlatform value : DeliveryPlatform.values()) {
            if (value.getAlternativeCode() != null && value.getAlternativeCode().equalsIgnoreCase(alternativeCode)) {
                return value;
            }
        }

        return null;
    }


    public String getCode() {
        return code;
    }

    public String getAlternativeCode() {
        return alternativeCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isIntegrated() {
        return integrated;
    }

}
