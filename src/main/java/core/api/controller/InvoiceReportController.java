/*
 * Generates a report file from the request's filter: the processed AppFileFilter configures
 * PafFileGenerator, and the result generated for the requested file type is returned as a message.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.fiscal.PafFileGenerator;
import core.kds.model.AppFileFilter;
import core.messaging.Response;

public class InvoiceReportController extends BaseController {

    @Override
    @MethodHandler(processor = AppFileFilter.class)
    public Response index() throws Exception {
        AppFileFilter filter = request();
        return messageResponse(new PafFileGenerator(filter).generate(filter.getFileType()));
    }
}
