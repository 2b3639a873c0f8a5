/*
 * Fetches the fiscal invoice of a local sale from the API and saves it on the local record. run
 * loads the sale twice and checks it with validateSale each time, with an optional 2.5-second
 * pause in between. It stops early when the sale is missing, canceled, already invoiced or not yet
 * synced. Results come back through getMessage, getInvoice, isReprint, isUnsynchronized and
 * isSefazError as well as the return value. run returns false only on a read timeout or an
 * unusable status or body; server-side invoice errors that carry a message return true with that
 * message.
 */
package core.jobs.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import config.AppConfig;

import core.deserializers.InvoiceDeserializer;
import core.invoice.model.FiscalInvoice;
import core.invoice.model.Sale;
import core.data.mongo.SaleDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class SaleInvoiceJob extends ApiJob implements BaseJob<SaleInvoiceJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_INVOICE;
    }

    @SerializedName("uniqueId")
    private String mUniqueId;

    /**
     * Set only when the sale has no web id, meaning no request was made.
     */
    @SerializedName("unsynchronizedSale")
    private boolean mUnsynchronized;

    @SerializedName("message")
    private String mMessage;

    @SerializedName("invoice")
    private FiscalInvoice mInvoice;

    /**
     * True when the local sale already held an invoice, which is handed back without any request.
     */
    @SerializedName("reprint")
    private boolean mReprint;

    @SerializedName("sefaz_error")
    private boolean mSefazError;

    /**
     * Set through setSleep before run; it defaults to false, which skips the pause.
     */
    @SerializedName("sleep")
    private boolean mSleep;

    public SaleInvoiceJob() {
        super("sale/invoice", "GET", 200, 201, 422);
    }

    public SaleInvoiceJob(String uniqueId) {
        super("sale/invoice", "GET", 200, 201, 422);

        this.mUniqueId = uniqueId;
        // The timeouts are applied only in this constructor; a job built with the no-argument
        // constructor keeps whatever timeouts the superclass has.
        setConnectTimeout(AppConfig.connectionAutoInvoiceTimeout);
        setReadTimeout(AppConfig.readAutoInvoiceTimeout);
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public String getMessage() {
        return mMessage;
    }

    public FiscalInvoice getInvoice() {
        return mInvoice;
    }

    public boolean isUnsynchronized() {
        return mUnsynchronized;
    }

    public boolean isReprint() {
        return mReprint;
    }

    public boolean isSefazError() {
        return mSefazError;
    }

    public void setSleep(boolean sleep) {
        this.mSleep = sleep;
    }

    /**
     * Returns true when run should stop at once, each case leaving a message. The third case
     * reuses the invoice already stored on the sale. false means the sale can be invoiced.
     */
    private boolean validateSale(Sale sale) {
        if (sale == null) {
            mMessage = "Venda não encontrada.";
            return true;
        }

        if (sale.getCanceled() != null) {
            mMessage = "Venda cancelada.";
            return true;
        }

        if (sale.getInvoice() != null) {
            this.mInvoice = sale.getInvoice();
            this.mMessage = mInvoice.getMessage();
            this.mReprint = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean run() throws Exception {
        final SaleDao saleDao = new SaleDao();
        final Sale sale = saleDao.findById(getUniqueId());

        if (validateSale(sale)) return true;

        if (this.mSleep) {
            // The pause is 2500 ms. It happens only after the first check passed, and the sale is
            // read again afterwards.
            FormatUtils.sleepMillis(2500L);
        }

        // Busca a venda novamente, pois ela pode ter mudado durante a espera.
        final Sale secondAttemptSale = saleDao.findById(getUniqueId());

        if (validateSale(secondAttemptSale)) return true;

        if (FormatUtils.isEmptyText(secondAttemptSale.getSaleIdWeb())) {
            mMessage = "Venda não sincronizada.";
            mUnsynchronized = true;
            return true;
        }

        int statusCode = 0;
        String response = null;

        // A web id of 123 gives the route sale/invoice/123?data_only=1.
        setRoute(getRoute() + "/" + secondAttemptSale.getSaleIdWeb() + "?data_only=1");

        {
            try {
                final HttpURLConnection conn = openConnection(null);
                statusCode = conn.getResponseCode();
                response = readAndLog(conn, statusCode, null);
            } catch (SocketTimeoutException e) {
                logger.warn(e.getMessage(), e);
                mMessage = "Falha na emissão da nota fiscal! A nota não foi transmitida devido a possível indisponibilidade da Sefaz.\nTente" +
                        " novamente mais tarde ou utilize a emissão em modo de contingência.\n";
                this.mSefazError = true;
                return false;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                this.mSefazError = true;
            }
        }

        if (!getExpectedStatuses().contains(statusCode) || FormatUtils.isEmptyText(response)) {
            this.mMessage = "Houve um erro ao tentar gerar o cupom.";
            return false;
        }

        JSONObject jsonObject = new JSONObject(response);
        JSONObject data = jsonObject.getJSONObject("data");

        // On 422 or a true error field, sefaz_error is copied. With a non-empty msg, run returns
        // true carrying that message; without one, data is still parsed as an invoice below.
        if (statusCode == 422 || data.optBoolean("error")) {
            this.mSefazError = data.optBoolean("sefaz_error");
            if (data.has("msg") && data.getString("msg") != null && !data.getString("msg").isEmpty()) {
                this.mMessage = data.getString("msg");
                return true;
            }
        }

        if (FormatUtils.isEmptyText(secondAttemptSale.getSaleIdWeb())) {
            final String saleId = data.optString("sale_id");
            if (!FormatUtils.isEmptyText(saleId)) {
                secondAttemptSale.setSaleIdWeb(saleId);
                saleDao.setSaleIdWeb(secondAttemptSale.getKey(), secondAttemptSale.getSaleIdWeb());
            }
        }

        // The custom InvoiceDeserializer turns the data object into a FiscalInvoice.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(FiscalInvoice.class, new InvoiceDeserializer())
                .create();

        this.mInvoice = gson.fromJson(data.toString(), FiscalInvoice.class);
        // The parsed invoice is stored locally together with the sale's sat and app ids.
        saleDao.updateInvoiceStatus(getUniqueId(), this.mInvoice, secondAttemptSale.getSatId(), secondAttemptSale.getAppId());

        this.mMessage = this.mInvoice.getMessage();
        return true;
    }
}
