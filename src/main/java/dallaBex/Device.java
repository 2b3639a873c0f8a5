/*
 * Contract for a scanner device that is started with a barcode lookup and later stopped.
 */
package dallaBex;

import org.json.JSONObject;

public interface Device {

    void start(ProductLookup lookupDevice) throws Exception;

    void stop() throws Exception;

    interface ProductLookup {

        /**
         * ClientHandler treats a null result as product not found.
         */
        JSONObject action(String barcode);

    }

}
