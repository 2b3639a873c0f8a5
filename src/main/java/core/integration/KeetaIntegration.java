package core.integration;

import core.constants.IntegrationConstants;

/**
 * Keeta: pedidos pelo padrão Open Delivery, no endereço da Keeta.
 */
public class KeetaIntegration extends PedeProntoIntegration {

	private static KeetaIntegration instance;

	public KeetaIntegration(String name, String source) {
		super(name, source);
	}

	public static KeetaIntegration getInstance(String name, String source) {
		if (KeetaIntegration.instance == null) {
			synchronized (KeetaIntegration.class) {
				if (KeetaIntegration.instance == null) {
					instance = new KeetaIntegration(name, source);
					instance.startIfEnabled();
				}
			}
		}
		return instance;
	}

	@Override
	public String getBaseUrl(String defaultBaseUrl) {
		return super.getBaseUrl(IntegrationConstants.KEETA_BASE_URL);
	}
}
