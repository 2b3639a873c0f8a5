/*
 * Runs a pinpad document operation chosen by the path reference and returns the text the TEF run
 * produces under 'data'. A TEF failure becomes a stored response marked as ended, and other errors
 * are rethrown as API exceptions.
 */
package core.api.controller;

import core.messaging.Response;
import tef.TefFailure;
import tef.model.DocumentType;
import app.system.FormatUtils;
import exceptions.NotFoundException;
import exceptions.ApplicationCheckException;
import exceptions.ApiException;
import exceptions.ValidationException;

import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinpadController extends BaseController {
    private static final Logger logger = LoggerFactory.getLogger("pinpad");

    @Override
    public Response show(String reference) throws Exception {
        if (FormatUtils.isEmptyText(reference)) {
            throw new NotFoundException("reference");
        }

        DocumentType documentType = null;
        try {
            // The reference is upper-cased before the lookup, so 'abc' is tried as ABC; an unknown
            // name makes valueOf throw, which leaves documentType null and ends in the
            // invalid-reference check.
            documentType = DocumentType.valueOf(reference.toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (FormatUtils.isNull(documentType)) {
            throw new ApplicationCheckException("invalid reference");
        }
        
        try {
            String data = PinpadService.getTefInstance().run(
                documentType,
                (tef) -> {
                    // The callback hands each TEF interaction to PinpadService together with this
                    // request's client connection.
                    return PinpadService.processTefInteraction(client(), tef);
                }
            );
            return jsonResponse(new JSONObject().put("data", data));
        } catch (TefFailure e) {
            logger.warn(e.getMessage(), e);
            // A failure with an empty message answers 400 with an empty body, and one with a
            // message answers 409 carrying it; either way the response is marked ended before
            // storeResponse.
            Response response = new Response(HttpURLConnection.HTTP_BAD_REQUEST, new JSONObject());
            if (!FormatUtils.isEmptyText(e.getMessage())) {
                response = new Response(HttpURLConnection.HTTP_CONFLICT, e.getMessage());
            }
            response.setEnded(true);
            return storeResponse(response);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            if (FormatUtils.isEmptyText(e.getMessage())) {
                throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, e.getMessage(), new JSONObject());
            }
            throw new ValidationException(e.getMessage());
        }
    }
}
