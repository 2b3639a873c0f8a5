/*
 * Names an integration's connection and auth states; parse accepts only exact constant names and
 * turns any failure into one generic exception.
 */
package core.integration;

public enum IntegrationStatus {
	ONLINE,
	OFFLINE,
	AUTH,
	NO_AUTH;
	
	public static IntegrationStatus parse(String text) throws Exception {
		try {
			return IntegrationStatus.valueOf(text);
		} catch (Exception e) {
			e.getStackTrace();
			throw new Exception("Status de integração inválido.");
		}
	}
}
