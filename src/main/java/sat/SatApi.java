/*
 * Contract for one manufacturer's SAT library: every method takes a session number first and
 * returns the device's raw reply, a string of fields separated by "|" that SatDevice splits and
 * names. SatFactory supplies one cached implementation per manufacturer.
 */
package sat;

/**
 * Defines the necessary methods to support a SAT printer.
 */
public interface SatApi {

    String changeActivationCode(int sessionNumber, String password, int ip, String deviceName);

    String blockSat(int sessionNumber, String activationKey);

    String getLog(int sessionNumber, String activationKey);

    String endToEndTest(int sessionNumber, String queryKey, String xml);

    String queryOperationalStatus(int sessionNumber, String activationKey);

    String sale(int sessionNumber, String activationKey, String xml);

    String updateSoftware(int sessionNumber, String xml);

    /**
     * ip is a String here, while changeActivationCode takes an int in that position.
     */
    String activateSat(
            int sessionNumber, String activationKey, int code, String ip, int timeoutInSeconds);

    String associateSignature(int sessionNumber, String activationKey, String cnpjValue, String signature);

    String configureNetworkInterface(int sessionNumber, String activationKey, String serialNumber);

    String querySessionNumber(int sessionNumber, String activationKey, String sessionToQuery);

    /**
     * Takes only the session number, with no activation key.
     */
    String queryInfo(int sessionNumber);

    String cancelLastSale(
            int sessionNumber, String activationKey, String accessKey, String requestKey);

    String unblockSat(int sessionNumber, String accessKey);

}
