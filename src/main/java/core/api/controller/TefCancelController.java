/*
 * Records the cancellation of a TEF payment on a sale. It checks the three required fields and
 * finds the sale by sale id and payment unique id. It then checks that the matching payment is a
 * TEF operation not yet cancelled, parses the cancel operation and stores it through
 * cancelTefPayment.
 */
package core.api.controller;

import core.connection.Connection;
import core.invoice.model.Payment;
import core.invoice.model.Sale;
import core.invoice.model.TefOperation;
import core.data.mongo.SaleDao;
import core.messaging.Response;

import org.json.JSONObject;

public class TefCancelController implements RestResource
{
    private SaleDao saleRepository = new SaleDao();
    
    @Override
    public Response destroy(Connection connection, JSONObject requestBody)
    {
        // optString returns an empty string for an absent key. The fields are checked in order and
        // the first missing one gets its own 422.
        if (requestBody.optString("sale_id").isEmpty())
        {
            return new Response(422, "required sale_id");
        }
        
        if (requestBody.optString("unique_id").isEmpty())
        {
            return new Response(422, "required unique_id");
        }
        
        if (requestBody.optJSONObject("tef_operation_cancel") == null)
        {
            return new Response(422, "required tef_operation_cancel");
        }

        String saleKey   = requestBody.getString("sale_id");
        String paymentId = requestBody.getString("unique_id");

        // The sale is looked up by both keys, and a miss answers 404.
        Sale sale = saleRepository.findByIdAndUniqueId(saleKey, paymentId);
        
        if (sale == null)
        {
            return new Response(404, "payment not found");
        }
        
        // Every payment whose key equals the unique id is checked. When no payment key matches,
        // the loop ends without a rejection and the cancellation continues.
        for (Payment payment : sale.getPayments())
        {
            if (!paymentId.equals(payment.getKey()))
            {
                continue;
            }
            
            if (payment.getTefOperation() == null)
            {
                return new Response(409, "Pagamento não é uma operação TEF.");
            }
            
            if (payment.getTefOperation().getCancellation() != null)
            {
                return new Response(409, "Operação TEF já cancelada.");
            }
        }
        
        TefOperation operation = new TefOperation();
        
        try
        {
            // The nested object is reparsed from its string form into a TefOperation. A parse
            // error or invalid operation answers 422.
            operation = (TefOperation) operation.fromJson2(requestBody.get("tef_operation_cancel").toString());
            
            if (!operation.isValid())
            {
                return new Response(422, "invalid tef_operation_cancel");
            }
        }

        catch (Exception exception)
        {
            exception.printStackTrace();
            
            return new Response(422, "broken content");
        }
        
        // The cancellation is stored by sale key and payment id, and the reply is an empty JSON
        // object.
        saleRepository.cancelTefPayment(saleKey, paymentId, operation);
        
        return new Response(200, new JSONObject());
    }
}
