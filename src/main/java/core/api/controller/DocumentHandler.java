/*
 * Builds a document for a ticket and returns the job's JSON, with the request's "type" choosing a
 * bills-collection job or a promissory-note job.
 */
package core.api.controller;

import core.jobs.api.BillsCollectionNoteDocJob;
import core.jobs.api.PromissoryNoteDocJob;

import org.json.JSONObject;

import app.system.FormatUtils;
import core.messaging.Response;
import exceptions.ApiException;
import exceptions.ApplicationCheckException;
import exceptions.ValidationException;

public class DocumentHandler extends BaseController {
    @Override
    public Response show(String ticketUniqueId) throws Exception {
        try {
            boolean success;
            JSONObject document;
            String message;

            // A missing "type" gives an empty string and falls to default, so only the two exact
            // names are accepted.
            switch (this.data().optString("type")) {
                case "BILLS_COLLECTION":
                    BillsCollectionNoteDocJob doc1Job = new BillsCollectionNoteDocJob(ticketUniqueId);
                    success = doc1Job.run();
                    document = doc1Job.getDocument();
                    message = doc1Job.getMessage();
                    break;
                case "PROMISSORY_NOTE":
                    PromissoryNoteDocJob doc2Job = new PromissoryNoteDocJob(ticketUniqueId);
                    success = doc2Job.run();
                    document = doc2Job.getData();
                    message = doc2Job.getMessage();
                    break;
                default:
                    throw new ApplicationCheckException("Tipo de documento inválido");
            }

            // A failed run or a null document raises a ValidationException with the job's own
            // message.
            if (!success || FormatUtils.isNull(document)) {
                throw new ValidationException(message);
            }
            return this.jsonResponse(document);
        } catch (ApiException apiException) {
            throw apiException;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ValidationException("Erro ao processar carnê.");
        }
    }
}
