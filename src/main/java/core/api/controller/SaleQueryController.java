/*
 * Serves sale listing and sale cancellation through the TAP integration. index parses and
 * validates a paging request, lists sales from the active integration and serializes each one
 * through a per-item serializer. destroy parses a sale and its cancellation record from the body
 * and passes both to the integration factory. Failures become status codes: 422 for invalid
 * paging, 409 for a missing or failing integration, 400 for missing or malformed input and 500 for
 * anything else.
 */
package core.api.controller;

import core.connection.Connection;
import core.kds.model.PageRequest;
import core.kds.model.TextPageFilter;
import core.integration3.IntegrationBase;
import core.integration3.IntegrationException;
import core.integration3.IntegrationFactory;
import core.invoice.model.Sale;
import core.invoice.model.SaleCancellation;
import core.messaging.Response;
import app.validation.ModelValidator;
import exceptions.ApiException;

import java.util.ArrayList;

import org.json.JSONObject;

public class SaleQueryController implements RestResource {
    @Override
    public Response index(Connection connection, JSONObject request) {
        PageRequest page = new PageRequest<TextPageFilter>(TextPageFilter.class);
        try {
            // The parsed result replaces the template page, so what is validated and used below
            // comes from the request body.
            page = page.parseQuietly(request.toString());
            ModelValidator validator = new ModelValidator();
            if (!validator.validate(page)) {
                return new Response(422, validator.getErrors());
            }
            // A null integration means TAP is not enabled, which is reported as a 409 conflict
            // rather than a server error.
            IntegrationBase integration = new IntegrationFactory().getIntegration();
            if (integration == null) {
                return new Response(409, "Integração TAP não habilidata.");
            }
            // Each sale is flagged as a TAP consumption before it is serialized, and the lambda
            // captures the connection so the payload can vary with the client's version.
            JSONObject pageJson = page.toPageJson(integration.listCustomers(page), (PageRequest.PageSerializer<Sale>) s -> {
                s.setConsumptionTap(true);
                // Older clients do not receive the payments list
                if (!connection.isCompatible(65)) {
                    s.setPayments(new ArrayList<>());
                }
                return s.toPrettyJson();
            });
            return new Response(200, pageJson);
        } catch (IntegrationException e) {
            e.printStackTrace();
            return new Response(409, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(500, "Internal server error.");
        }
    }

    @Override
    public Response destroy(Connection connection, JSONObject request) throws ApiException {
        // Both parts are checked up front, so the parse step below fails only on malformed content
        // and never on an absent field.
        if (!request.has("sale") || request.isNull("sale")) {
            return new Response(400, "required sale");
        }

        if (!request.has("canceled") || request.isNull("canceled")) {
            return new Response(400, "required canceled");
        }

        Sale model;
        SaleCancellation canceled;
        try {
            model = (Sale) new Sale().fromJson2(request.get("sale").toString());
            canceled = new SaleCancellation().fromJson2(request.get("canceled").toString());
            // A null or empty justification is replaced with a fixed placeholder, so the
            // cancellation always carries some text.
            if (canceled.getJustification() == null || canceled.getJustification().isEmpty()) {
                canceled.setJustification("Nenhuma");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(400, "broken content");
        }
        // Any exception from the integration is not caught here and leaves destroy; on success the
        // reply is 204 with an empty JSON body.
        new IntegrationFactory()
                .cancelSale(model, canceled);
        return new Response(204, new JSONObject());
    }
}
