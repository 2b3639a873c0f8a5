/*
 * Builds every configured delivery integration when constructed. For each settings item from
 * AppSessionDao it asks IntegrationFactory for an integration, skips items that yield null and
 * calls isConfigured; an exception for one item is printed and the remaining items are still
 * processed.
 */
package core.integration;

import core.data.mongo.AppSessionDao;

public class IntegrationLoader {

    public IntegrationLoader() {
        loadIntegrations();
    }

    public void loadIntegrations() {

        try {
            new AppSessionDao().getSettingsItems().forEach(config -> {
                try {
                    final DeliveryIntegration integration = IntegrationFactory.createIntegration(config);
                    if (integration == null) {
                        return;
                    }
                    integration.isConfigured();

                } catch (final Exception e) {
                    e.printStackTrace();
                }
            });

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

}
