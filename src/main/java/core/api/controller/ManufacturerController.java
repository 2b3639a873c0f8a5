/*
 * Lists every ScannerBrand constant under 'manufacturers' as a name/value pair, using the
 * constant's name for both fields, in the enum's declaration order.
 */
package core.api.controller;

import org.json.JSONArray;
import org.json.JSONObject;

import dallaBex.ScannerBrand;
import core.messaging.Response;

public class ManufacturerController extends BaseController {

    @Override
    public Response index() {
        JSONObject root = new JSONObject();
        
        JSONArray listManufacturer = new JSONArray();
        for (ScannerBrand manufacturer : ScannerBrand.values()) {
            JSONObject m = new JSONObject();
            m.put("name", manufacturer.name());
            m.put("value", manufacturer.name());

            listManufacturer.put(m);
        }
        root.put("manufacturers", listManufacturer);

        return jsonResponse(root);
    }
}
