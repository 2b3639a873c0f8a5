/*
 * Builds a receivable document chosen by the request's type field: one of three jobs runs for the
 * unique id, and its document becomes the JSON response. An unknown type, a failed job or an empty
 * document becomes an error. An ApiException is rethrown as is, and any other exception is printed
 * and replaced by a generic validation error.
 */
package core.api.controller;

import core.enums.ReceivableType;
import core.jobs.api.BillsCollectionNoteDocJob;
import core.jobs.api.ConsignedNoteJob;
import core.jobs.api.PromissoryNoteDocJob;
import core.messaging.Response;
import app.system.FormatUtils;
import exceptions.ApiException;
import exceptions.ApplicationCheckException;
import exceptions.ValidationException;

import org.json.JSONObject;

public class DocumentController extends BaseController {
  @Override
  public Response show(String uniqueId) throws Exception {
    JSONObject responseDocument = null;
    String message;
    boolean success;

    try {
      // The type comes from the request data, not the path; uniqueId is only passed to the chosen
      // job.
      ReceivableType type = ReceivableType.fromName(data().optString("type"));
      if (FormatUtils.isNull(type)) {
        throw new ApplicationCheckException("Tipo de documento inválido");
      }

      switch (type) {
        case BILLS_COLLECTION:
          BillsCollectionNoteDocJob billsCollectionDocJob = new BillsCollectionNoteDocJob(uniqueId);
          success = billsCollectionDocJob.run();
          responseDocument = billsCollectionDocJob.getDocument();
          message = billsCollectionDocJob.getMessage();
          break;
        case PROMISSORY_NOTE:
          PromissoryNoteDocJob promissoryNoteDocJob = new PromissoryNoteDocJob(uniqueId);
          success = promissoryNoteDocJob.run();
          responseDocument = promissoryNoteDocJob.getData();
          message = promissoryNoteDocJob.getMessage();
          break;
        case CONSIGNED_NOTE:
          ConsignedNoteJob consignedNoteJob = new ConsignedNoteJob(uniqueId);
          success = consignedNoteJob.run();
          responseDocument = consignedNoteJob.getDocument();
          message = consignedNoteJob.getMessage();
          break;
        default:
          throw new ApplicationCheckException("Tipo de documento inválido");
      }

      // A job that reports success but returns no document still counts as a failure and uses the
      // job's own message.
      if (!success || FormatUtils.isNull(responseDocument)) {
        throw new ValidationException(message);
      }

      return jsonResponse(responseDocument);
    } catch (ApiException ex) {
      throw ex;
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new ValidationException("Erro ao processar documento.");
    }
  }
}
