package core.integration;

/**
 * Plataformas que seguem o padrão Open Delivery sem particularidades (Goomer); o endereço vem da configuração.
 */
public class DefaultIntegration extends PedeProntoIntegration {

	private static DefaultIntegration instance;

	public DefaultIntegration(String name, String source) {
		super(name, source);
	}

	public static DefaultIntegration getInstance(String name, String source) {
		if (DefaultIntegration.instance == null) {
			synchronized (DefaultIntegration.class) {
				if (DefaultIntegration.instance == null) {
					instance = new DefaultIntegration(name, source);
					instance.startIfEnabled();
				}
			}
		}
		return instance;
	}
}
