package sat;

/**
 * Defines the necessary methods to support a SAT printer.
 */
public interface SatApi {

    String setupNetwork(int sessionNumber, String password, int ip, String deviceName);

    String queryLastSale(int sessionNumber, String activationKey);

    String getLog(int sessionNumber, String activationKey);

    String cancelLastSale(int sessionNumber, String queryKey, String xml);

    String queryOperationalStatus(int sessionNumber, String activationKey);

    String sale(int sessionNumber, String activationKey, String xml);

    String activate(int sessionNumber, String xml);

    String configureLan(
            int sessionNumber, String activationKey, int code, String ip, int timeoutInSeconds);

    String cancelSale(int sessionNumber, String activationKey, String queryKey, String xml);

    String queryStatus(int sessionNumber, String activationKey, String serialNumber);

    String configureSefaz(int sessionNumber, String activationKey, String dados);

    String queryInfo(int sessionNumber);

    String queryWithKeys(
            int sessionNumber, String activationKey, String accessKey, String requestKey);

    String queryCfeInfo(int sessionNumber, String accessKey);

}
