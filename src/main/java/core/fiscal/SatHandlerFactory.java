/*
 * Picks the tax calculator for a sale, and the order of checks matters. A null sale throws. A sale
 * whose isDevolutionPending is false gets null. A sale with a SAT id gets the SAT transmitter,
 * even when NFC-e settings exist. Otherwise it gets the NFC-e builder when stored settings hold
 * NFC-e settings, and null when they don't.
 */
package core.fiscal;

import core.invoice.model.Sale;
import core.data.mongo.InvoiceSettingsRepository;

public class SatHandlerFactory {

    public AbstractTaxCalculator createHandler(Sale saleInvoice) throws SatException {
        if(saleInvoice == null){
            throw new SatException("Venda obrigatória.");
        }
        if (!saleInvoice.isDevolutionPending()) {
            return null;
        }
        if (saleInvoice.getSatId() != null) {
            return new SatSaleTransmitter(saleInvoice);
        }
        if(new InvoiceSettingsRepository().findSettings().getNfceSettings() != null) {
            return new NfceInvoiceBuilder(saleInvoice);
        }
        return null;
    }

}
