/*
 * Queues emailing of a sale's fiscal invoice. show loads the sale, requires hasFiscalContingency
 * to be true, and checks the email in the request data. It then submits a SaleSendInvoiceJob on
 * the "pos" queue and returns the sale's pretty JSON as the message.
 */
package core.api.controller;

import app.system.FormatUtils;
import app.validation.rule.EmailRule;
import core.invoice.model.Sale;
import core.data.mongo.SaleDao;
import core.jobs.api.SaleSendInvoiceJob;
import core.messaging.Response;
import core.queue.JobSubmitter;
import exceptions.NotFoundException;
import exceptions.ValidationException2;

public class SaleInvoiceMailController extends BaseController
{
    private final SaleDao saleRepository = new SaleDao();
    
    @Override
    public Response show(String key) throws Exception
    {
        Sale sale = saleRepository.findById(key);
        
        if (FormatUtils.isNull(sale))
            throw new NotFoundException("sale");
        
        if (!sale.hasFiscalContingency())
            throw new ValidationException2("A venda não possui nota fiscal");
        
        // optString yields an empty string when email is absent, so a missing email fails the
        // empty check instead of throwing.
        String email = data().optString("email").trim();
        
        if (FormatUtils.isEmptyText(email) || !new EmailRule().isValidEmail(email))
            throw new ValidationException2("email informado inválido");
        
        // The job gets the sale key and the whole request data as a string, not just the email.
        new JobSubmitter(new SaleSendInvoiceJob(sale.getKey(), data().toString()), "pos");
        
        return messageResponse(sale.toPrettyJson());
    }
}
