/*
 * Builds one JSON catalogue from the enum values: printer connection types, and brands that each
 * carry their models and command protocols. A 'balance' flag in the request data switches the
 * whole catalogue between balance devices and everything else.
 */
package core.api.controller;

import org.json.JSONArray;
import org.json.JSONObject;

import core.enums.PrinterConnection;
import core.enums.DeviceType;
import core.enums.PrinterBrand;
import core.enums.PrinterModel;
import core.enums.PrinterProtocol;
import core.messaging.Response;

public class CommunicationTypeController extends BaseController {
    
    @Override
    public Response index() {
        // optBoolean yields false when the key is absent or not a boolean, so a plain request gets
        // the non-balance catalogue.
        boolean showBalanceOnly = data().optBoolean("balance");
        
        
        JSONObject root = new JSONObject();
        
        JSONArray listCommunicationTypes = new JSONArray();
        for (PrinterConnection connectionType : PrinterConnection.values()) {
            // Without the flag every connection type is listed; with it, only those whose printer
            // types include BALANCE.
            if (showBalanceOnly && !connectionType.getPrinterTypes().contains(DeviceType.BALANCE)) {
                continue;
            }
            JSONObject c = new JSONObject();
            c.put("name", connectionType.getLabel());
            c.put("value", connectionType.name());

            listCommunicationTypes.put(c);
        }
        root.put("communication_types", listCommunicationTypes);

        JSONArray listManufacturers = new JSONArray();
        for (PrinterBrand manufacturer : PrinterBrand.values()) {
            // The two clauses make the brand lists exclusive: with the flag only BALANCE-category
            // brands appear, and without it every BALANCE-category brand is skipped.
            if ((showBalanceOnly && !DeviceType.BALANCE.equals(manufacturer.getCategory()))
                || (!showBalanceOnly && DeviceType.BALANCE.equals(manufacturer.getCategory()))) {
                continue;
            }
            JSONObject m = new JSONObject();
            m.put("name", manufacturer.getLabel());
            m.put("value", manufacturer.getCode());
            
            JSONArray listModels = new JSONArray();
            // Each brand scans every model constant and keeps those whose brand equals it; the
            // model label fills both name and value.
            for (PrinterModel model : PrinterModel.values()) {
                if (!manufacturer.equals(model.getBrand())) {
                    continue;
                }
                JSONObject mod = new JSONObject();
                mod.put("name", model.getLabel());
                mod.put("value", model.getLabel());
                listModels.put(mod);
            }
            m.put("models", listModels);
            
            JSONArray listCommands = new JSONArray();
            // Commands come from the brand's own protocol list, and each protocol's code fills
            // both name and value.
            for (PrinterProtocol commandType : manufacturer.getProtocols()) {
                JSONObject co = new JSONObject();
                co.put("name", commandType.getCode());
                co.put("value", commandType.getCode());
                listCommands.put(co);
            }
            m.put("commands", listCommands);
            
            listManufacturers.put(m);
        }
        root.put("manufacturers", listManufacturers);
        
        return jsonResponse(root);
    }
}
