/*
 * Builds the option lists for configuring a SAT: enabled manufacturers with their models, every
 * layout version, and a signature. The signature comes from the request, or from
 * SatSignatureGetJob when the request gives none. Everything is returned as one JSON object.
 */
package core.api.controller;

import app.system.FormatUtils;
import core.enums.LayoutVersion;
import core.enums.Manufacturer;
import core.enums.TerminalModel;
import core.jobs.api.SatSignatureGetJob;
import core.messaging.Response;
import exceptions.ValidationException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SatOptionsController extends BaseController
{
    @Override
    public Response index() throws Exception
    {
        JSONObject json = new JSONObject();
     
        JSONArray manufacturers = new JSONArray();
        
        // Disabled manufacturers are skipped. For each enabled one, every TerminalModel is scanned
        // and kept when its manufacturer is equal, so a manufacturer with no models gets an empty
        // array.
        for (Manufacturer manufacturer : Manufacturer.values())
        {
            if (manufacturer.isEnabled())
            {
                JSONObject jsonManufacturer = new JSONObject();
                jsonManufacturer.put("name", manufacturer.getLabel());
                jsonManufacturer.put("value", manufacturer.name());
                
                JSONArray models = new JSONArray();
                
                for (TerminalModel model : TerminalModel.values())
                {
                    if (manufacturer.equals(model.getManufacturer()))
                    {
                        JSONObject modelJson = new JSONObject();
                        modelJson.put("name", model.getLabel());
                        modelJson.put("value", model.name());
                        
                        models.put(modelJson);
                    }
                }
                
                jsonManufacturer.put("models", models);
                manufacturers.put(jsonManufacturer);
            }
        }
        
        json.put("manufacturers", manufacturers);

        JSONArray layouts = new JSONArray();
        
        for (LayoutVersion layout : LayoutVersion.values())
        {
            JSONObject jsonLayout = new JSONObject();
            // Name and value are both the version string.
            jsonLayout.put("name",  layout.getVersion());
            jsonLayout.put("value", layout.getVersion());
            layouts.put(jsonLayout);
        }
        
        json.put("layouts", layouts);
        
        String signature = data().optString("signature");
        
        // A non-empty signature in the request is used as is. Otherwise the job is run, and a
        // failed run or an empty fetched signature throws.
        if (FormatUtils.isEmptyText(signature))
        {
            SatSignatureGetJob job = new SatSignatureGetJob();
            
            if (!job.run() || FormatUtils.isEmptyText(job.getSignature()))
            {
                throw new ValidationException("Houve um erro ao tentar buscar assinatura do SAT");
            }

            signature = job.getSignature();
        }
        
        json.put("signature", signature);
        
        return jsonResponse(json);
    }
}
