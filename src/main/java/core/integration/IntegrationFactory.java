/*
 * Maps a stored integration record, or a pair of keys, to the shared integration object for its
 * delivery platform, and resolves the store name shown for a pair of keys. Platform lookup is
 * delegated to DeliveryPlatform.resolve, and each case returns that class's singleton from its own
 * static getter.
 */
package core.integration;

import app.system.FormatUtils;

import core.data.mongo.AppSessionDao;
import core.beerpass.net.Integration;
import core.enums.DeliveryPlatform;

public class IntegrationFactory {

    public static DeliveryIntegration createIntegration(Integration value) {
        // Uses the record's getKey2 as key1 and its type as the second key.
        return createIntegration(value.getKey2(), value.getType());
    }

    public static DeliveryIntegration createIntegration(String key1, String type) {

        // Both keys are upper-cased before lookup and an empty type becomes null; key1 must not be
        // null.
        final String roomId = key1.toUpperCase();
        final String key3 = !FormatUtils.isEmptyText(type) ? type.toUpperCase() : null;

        final DeliveryPlatform platform = DeliveryPlatform.resolve(roomId, key3);

        if (FormatUtils.isNull(platform)) {
            return null;
        }

        // Each platform maps to one integration class, and the same arguments go to its getter;
        // for DeliveryDiretoIntegration they only matter on the first call. A platform without a
        // case falls through to null.
        switch (platform) {
            case DELIVERY_DIRETO:
                return DeliveryDiretoIntegration.getInstance(roomId, key3);
            case NEEMO_DELIVERY:
                return NeemoIntegration.getInstance(roomId, key3);
            case NEEMO_DELIVERY_FRANCHISE:
                return NeemoMasterIntegration.getMasterInstance(roomId, key3);
            case RAPPI:
                return RappiIntegration.getInstance(roomId, key3);
            case IFOOD_V2:
                return IfoodIntegration.getInstance(roomId, key3);
            case ACCON_DELIVERY:
                return OrderIntegration.getInstance(roomId, key3);
            case ACCON_DELIVERY_V2:
                return OpenDeliveryIntegration.getInstance4(roomId, key3);
            case ALLOY_DELIVERY:
                return AlloyDeliveryIntegration.getInstance(roomId, key3);
            case AIQFOME:
                return AiqfomeIntegration.getInstance(roomId, key3);
            case ANOTA_AI:
                return AnotaAiIntegration.getInstance(roomId, key3);
            case DELIVERY_ONE:
                return TokenIntegration.getInstance(roomId, key3);
            case CARDAPIO_WEB:
                return CardapioWebIntegration.getInstance(roomId, key3);
            case BELIEVERY:
                return WabizIntegration.getInstance(roomId, key3);
            case ONPEDIDO:
                return MerchantOrderIntegration.getInstance2(roomId, key3);
            case QUERO_DELIVERY:
                return QueroIntegration.getInstance3(roomId, key3);
            case PEDIZAP:
                return PedidosIntegration.getInstance(roomId, key3);
            case MOBIZ:
                return OrderIntegration2.getInstance(roomId, key3);
            case FOOD99:
                return DiDiFoodIntegration.getInstance5(roomId, key3);
            case KEETA_DELIVERY:
                return KeetaIntegration.getInstance(roomId, key3);
            case GOOMER:
                return DefaultIntegration.getInstance(roomId, key3);
            case OPEN_DELIVERY:
                return PedeProntoIntegration.getInstance(roomId, key3);
            case FOODY_DELIVERY:
                return FoodyIntegration.getInstance(roomId, key3);
        }

        return null;
    }

    /**
     * Prefers the name stored in the configs of the session entry found by key1. When that name is
     * missing or empty, it falls back to the display name of the platform resolved from the keys
     * as given, without the upper-casing that createIntegration applies.
     */
    public static String resolveStoreId(String key1, String key2) {

        String cnpj = null;

        final Integration entity = new AppSessionDao().findItemByName(key1);

        if (!FormatUtils.isNull(entity) && !FormatUtils.isNull(entity.getConfigs())) {
            cnpj = entity.getConfigs().getName();
        }

        if (FormatUtils.isEmptyText(cnpj)) {
            cnpj = DeliveryPlatform.resolve(key1, key2).getDisplayName();
        }

        return cnpj;
    }
}
