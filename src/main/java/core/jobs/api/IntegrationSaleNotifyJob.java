/*
 * Background job that decodes a sale from its JSON payload and passes it to
 * IntegrationProvider.notifySale with the stored source. The type field must resolve through
 * Capability.fromName to ASYNC_SALE_NOTIFY. An unrecognised name raises ApplicationCheckException,
 * and any other known capability raises ValidationException. The job makes no HTTP request of its
 * own; the provider's boolean is its result.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.invoice.model.Sale;
import core.enums.BackgroundJob;
import core.integration2.Capability;
import core.integration2.IntegrationProvider;
import core.jobs.BaseJob;

import exceptions.ApplicationCheckException;
import exceptions.ValidationException;

import app.system.FormatUtils;

public class IntegrationSaleNotifyJob extends ApiJob implements BaseJob<IntegrationSaleNotifyJob> {
    @SerializedName("source")
    private String source;
    @SerializedName("type")
    private String type;
    @SerializedName("data")
    private String data;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.INTEGRATION_SALE_NOTIFY;
    }

    public IntegrationSaleNotifyJob() {
        super(null, "POST");
    }

    public IntegrationSaleNotifyJob(String source, String type, String data) {
        super(null, "POST");
        this.source = source;
        this.type = type;
        this.data = data;
    }

    @Override
    public boolean run() throws Exception {
        var capability = Capability.fromName(this.type);

        if (FormatUtils.isNull(capability)) {
            throw new ApplicationCheckException("invalid field type");
        }

        // When isEmptyText reports data as empty, sale stays null and is handed to notifySale as
        // null. The JSON is parsed before the capability is compared, so malformed data throws
        // even for a type that would later be rejected.
        Sale sale = null;
        if (!FormatUtils.isEmptyText(data))
            sale = (Sale) new Sale().fromJson2(this.data);

        if (capability == Capability.ASYNC_SALE_NOTIFY) {
            return IntegrationProvider.notifySale(this.source, sale);
        }

        throw new ValidationException("tipo de integração invalido");
    }
}
