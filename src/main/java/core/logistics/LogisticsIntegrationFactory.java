/*
 * Turns a logistics provider name into a LogisticsIntegration and uses it either to sync a sale's
 * delivery status or to hand a sale to a delivery provider. Both public workflows build their
 * integration through createIntegration. Any exception they hit is logged instead of thrown.
 * Dispatch also changes the sale and saves it through SaleDao.
 */
package core.logistics;

import core.beerpass.net.Integration;
import core.config.model.Terminal;
import core.data.mongo.SaleDao;
import core.enums.DeliveryProvider;
import core.invoice.model.Sale;
import core.integration.logistics.foody.FoodyLogisticsIntegration;
import core.logistics.ifood.IfoodLogisticsIntegration;

import exceptions.ApiException;
import exceptions.ValidationException;

import app.system.FormatUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogisticsIntegrationFactory {
    private static final Logger logger = LoggerFactory.getLogger("logistic-factory");

    /**
     * A null name fails on toUpperCase. An unknown name, or a known provider with no case below,
     * throws ValidationException.
     */
    public static LogisticsIntegration createIntegration(String integrationName) throws ApiException {
        // Converte nome para maiúsculas
        integrationName = integrationName.toUpperCase();

        // Busca o provedor de integração logística vinculado
        final DeliveryProvider provider = DeliveryProvider.findByName(integrationName);

        if (provider == null) {
            throw new ValidationException(String.format("Identificador de integração logística (%s) inválido.", integrationName));
        }

        // Only IFOOD_V2 and FOODY_DELIVERY produce an integration. Every other provider is
        // reported as inactive.
        return switch (provider) {
            case IFOOD_V2 -> new IfoodLogisticsIntegration();
            case FOODY_DELIVERY -> new FoodyLogisticsIntegration();
            default -> throw new ValidationException(String.format("Integração (%s) não está ativa.", provider.getDisplayName()));
        };
    }

    public static void syncOrderStatus(Sale sale) {
        try {
            // Sync relies on the provider name stored on the sale by dispatchOrder.
            if (sale.hasSourceLogistic() == false) {
                return;
            }

            final LogisticsIntegration integration = LogisticsIntegrationFactory.createIntegration(sale.getSourceLogistic());
            integration.syncStatus(sale, new JSONObject());
        } catch (Exception exception) {
            // Logged as an error here, while dispatch failures are logged as warnings.
            LogisticsIntegrationFactory.logger.error(exception.getMessage(), exception);
        }
    }

    public static void dispatchOrder(Terminal terminal, Sale sale) {
        try {
            // Providers are tried in enum order, and the first flagged, configured and eligible
            // one wins.
            for (final DeliveryProvider provider : DeliveryProvider.values()) {
                if (provider.isFlagged() == false) {
                    continue;
                }

                // The terminal keeps provider settings under the enum name, but the integration is
                // built from the setting's key2.
                final Integration integration = terminal.findPaymentSettingByName(provider.name());

                if (FormatUtils.isNull(integration)) {
                    continue;
                }

                final LogisticsIntegration logistic = LogisticsIntegrationFactory.createIntegration(integration.getKey2());

                if (logistic.isEligible(sale) == false) {
                    continue;
                }

                // Uses the first configured merchant id and otherwise falls back to the provider
                // name.
                if (FormatUtils.isNull(integration.getConfigs()) == false && integration.getConfigs().getMerchantIds().isEmpty() == false) {
                    sale.setLogisticMerchant(integration.getConfigs().getMerchantIds().get(0));
                }
                else {
                    sale.setLogisticMerchant(provider.name());
                }
                // If submission throws, the catch ends the whole loop. No later provider is tried
                // and the sale is not saved.
                logistic.submitOrder(sale, new JSONObject());
                sale.setSourceLogistic(provider.name());
                // Carrier details are cleared so no courier data from an earlier delivery is kept.
                sale.setCarrierId(null);
                sale.setCarrierName(null);
                sale.setCarrierPhone(null);
                sale.setCarrierPhoto(null);

                final SaleDao saleDao = new SaleDao();
                saleDao.updateSale(sale.stampUpdate());

                // Stops after the first successful submission, so a sale is dispatched at most
                // once per call.
                break;
            }
        } catch (Exception exception) {
            LogisticsIntegrationFactory.logger.warn(exception.getMessage(), exception);
        }
    }
}
