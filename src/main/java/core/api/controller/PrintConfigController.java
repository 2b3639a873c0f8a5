/*
 * Reads and updates the single print settings record held by PrintConfigDao. index falls back to a
 * new object when nothing is stored and applies defaults either way, while update validates the
 * posted settings and either saves them whole or copies selected fields onto the stored record.
 */
package core.api.controller;

import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONObject;

import core.connection.Connection;
import core.data.mongo.PrintConfigDao;
import core.model2.PrintSettings;
import core.messaging.Response;
import app.system.FormatUtils;

public class PrintConfigController implements RestResource {
    private final PrintConfigDao printConfigRepository = new PrintConfigDao();
    
    @Override
    public Response index(Connection conn, JSONObject request) throws Exception {
        PrintSettings printConfig = printConfigRepository.load();
        if (printConfig == null) {
            printConfig = new PrintSettings();
        }
        // index never calls save, so defaults shown here are not written back by this method.
        printConfig.applyDefaults();
        
        JSONObject response = new JSONObject().put(
            "data",
            new JSONObject(printConfig.toPrettyJson())
        );
        return new Response(HttpURLConnection.HTTP_OK, response);
    }

    @Override
    public Response update(Connection conn, JSONObject request) throws Exception {
        PrintSettings printConfig = new PrintSettings();
        try {
            // Parse errors and settings failing isValid both answer 400, with different messages.
            printConfig = (PrintSettings) printConfig.fromJson(request.toString());
            if (!printConfig.isValid()) {
                return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "invalid print config");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "broken content");
        }
        
        PrintSettings persisted = printConfigRepository.load();
        if (persisted == null) {
            // On a first save the whole parsed object is stored after stamp, including fields that
            // the branch below never copies.
            printConfigRepository.save(printConfig.stamp());

        } else {
            // Only these twelve fields are copied onto the stored record, so any other posted
            // field is ignored once a record exists; a new setting must be added here to become
            // updatable.
            persisted.setCommandSpacing(printConfig.getCommandSpacing());
            persisted.setOrderFontSize(printConfig.getOrderFontSize());
            persisted.setManagerReportFontSize(printConfig.getManagerReportFontSize());
            persisted.setOrderWithoutAttributeName(printConfig.isOrderWithoutAttributeName());
            persisted.setInvoiceWithoutAttributeName(printConfig.isInvoiceWithoutAttributeName());
            persisted.setOrderWithoutOptionalServiceTax(printConfig.isOrderWithoutOptionalServiceTax());
            persisted.setOrderWithSaleObservation(printConfig.isOrderWithSaleObservation());
            
            persisted.setCustomerAddressFontSize(printConfig.getCustomerAddressFontSize());
            persisted.setCustomerServiceReportFontSize(printConfig.getCustomerServiceReportFontSize());
            persisted.setSaleInvoiceFontSize(printConfig.getSaleInvoiceFontSize());
            persisted.setDevolutionFontSize(printConfig.getDevolutionFontSize());
            persisted.setExchangeFontSize(printConfig.getExchangeFontSize());
            
            // updatedAt is set by hand to the current time in millisecond format, since this
            // branch does not call stamp.
            persisted.setUpdatedAt(FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis())));
            
            printConfigRepository.save(persisted);
        }
        return new Response(HttpURLConnection.HTTP_NO_CONTENT, new JSONObject());
    }

}
