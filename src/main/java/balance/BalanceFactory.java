/*
 * Picks the IBalance implementation for a manufacturer and connection type. DIRECT and SERIAL
 * share one set of serial drivers, and every other value, including DLL and null, selects the
 * native-library drivers.
 */
package balance;

import balance.elgin.ElginNativeBalance;
import balance.elgin.ElginSerialBalance;
import balance.filizola.FilizolaBalance;
import balance.toledo.SerialBalance;
import balance.toledo.ToledoNativeBalance;
import balance.urano.UranoBalance;
import balance.urano.UranoResponseParser;

class BalanceFactory {
    static IBalance create(Manufacturer manufacturer, ConnectionType connectionType) {

        // equals is called on the constants, so a null connectionType compares false and falls
        // through to the native branch, while a null manufacturer makes either switch throw.
        if (ConnectionType.DIRECT.equals(connectionType)
                || ConnectionType.SERIAL.equals(connectionType)) {
            switch (manufacturer) {
                case URANO:
                    return new UranoResponseParser();

                case ELGIN:
                case ELGIN_BALANCE:
                    return new ElginSerialBalance();

                default:
                    return new SerialBalance();
            }
        }

        switch (manufacturer) {
            case URANO:
                return new UranoBalance();

            case ELGIN:
            case ELGIN_BALANCE:
                return new ElginNativeBalance();

            case FILIZOLA:
                return new FilizolaBalance();

            default:
                return new ToledoNativeBalance();
        }

    }

}
