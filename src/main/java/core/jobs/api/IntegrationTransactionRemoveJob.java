/*
 * Background job that cancels one integrated item of a sale, either a gift card or a payment,
 * through IntegrationProvider. Capability.fromName on the type picks the branch: GIFT_CARD parses
 * data as a SaleItem and PAYMENT parses it as a Payment. The optional sale JSON is parsed first
 * and passed to either cancel call. Unknown names raise ApplicationCheckException and other
 * capabilities raise ValidationException.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.invoice.model.Payment;
import core.invoice.model.Sale;
import core.invoice.model.SaleItem;
import core.enums.BackgroundJob;
import core.integration2.Capability;
import core.integration2.IntegrationProvider;
import core.jobs.BaseJob;

import exceptions.ApplicationCheckException;
import exceptions.ValidationException;

import app.system.FormatUtils;

public class IntegrationTransactionRemoveJob extends ApiJob implements BaseJob<IntegrationTransactionRemoveJob> {
    @SerializedName("source")
    private String source;
    @SerializedName("type")
    private String type;
    @SerializedName("sale")
    private String sale;
    @SerializedName("data")
    private String data;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.INTEGRATION_TRANSACTION_REMOVE;
    }

    public IntegrationTransactionRemoveJob() {
        super(null, "DELETE");
    }

    public IntegrationTransactionRemoveJob(String source, String type, String sale, String data) {
        super(null, "DELETE");
        this.source = source;
        this.type = type;
        this.sale = sale;
        this.data = data;
    }

    @Override
    public boolean run() throws Exception {
        var capability = Capability.fromName(this.type);

        if (FormatUtils.isNull(capability)) {
            throw new ApplicationCheckException("invalid field type");
        }

        // This local sale shadows the sale field for the rest of the method. When the field is
        // empty it stays null and both cancel calls receive null.
        Sale sale = null;
        if (!FormatUtils.isEmptyText(this.sale))
            sale = (Sale) new Sale().fromJson2(this.sale);

        switch (capability) {
            case GIFT_CARD:
                var saleItem = (SaleItem) new SaleItem().fromJson2(this.data);
                IntegrationProvider.cancelGiftCard(sale, saleItem);
                break;
            case PAYMENT:
                var payment = new Payment().fromJson2(this.data);
                IntegrationProvider.cancelPayment(sale, payment);
                break;
            default:
                throw new ValidationException("tipo de integração invalido");
        }

        // Success is reported unconditionally once a cancel call returns, so any failure has to
        // surface as an exception thrown from that call.
        return true;
    }
}
