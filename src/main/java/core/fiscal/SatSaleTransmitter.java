/*
 * Builds a CF-e sale document from a Sale, sends it to the SAT device through SatClient, and
 * cancels an issued one. buildInvoice fills the identification, emitter, recipient and items
 * first. Building each item adds to the inherited baseAmount, baseAmountPis and baseAmountIcms
 * sums, which adjustItemDiscounts and distributeDiscount then read and update. Replies go through
 * one SatResponseParser, which writes results onto the sale's FiscalInvoice. process drives
 * cancellation: it calls isValid to send the cancel request, then submits an offline destroy job
 * and may print a cancellation receipt.
 */
package core.fiscal;

import com.google.gson.JsonObject;

import cfe.CfeAddress;
import cfe.CfeDocument;
import cfe.CfeIdentification;
import cfe.CfeInfo;
import cfe.CfeItem;
import cfe.CfeRecipient;
import cfe.CfeSignature;
import nfe.cofins.CofinsGroup;
import cfe.detail.Taxes;
import fiscal.icms.IcmsGroup;
import fiscal.issuer.Emitter;
import fiscal.pis.PisGroup;
import cfe.total.CfePayment;
import cfe.total.PaymentList;
import cfe.total.Totals;
import xml.binding.XmlBindingException;
import config.AppConfig;
import core.beerpass.net.Address;
import core.invoice.model.FiscalInvoice;
import core.invoice.model.Payment;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.printer.model.PrintPoint;
import core.request.TerminalCommand;
import core.request.TerminalDevice;
import core.d.c.h.ibpt.TaxRates;
import core.d.c.h.icms.IcmsConfig;
import core.d.c.h.piscofins.PisCofinsGroup;
import core.d.c.h.product.ProductTax;
import core.config.model.User;
import core.data.mongo.AppSessionDao;
import core.data.mongo.ProductDao;
import core.data.mongo.SatConfigRepository;
import core.data.mongo.UserDao;
import core.enums.LayoutVersion;
import core.jobs.BaseJob;
import core.jobs.api.SaleInvoiceSatOfflineDestroyJob;
import core.jobs.api.SaleInvoiceSatOfflineJob;
import core.queue.JobSubmitter;
import core.receipt.SaleInvoiceCancelReceipt;
import app.system.FormatUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

public class SatSaleTransmitter extends AbstractTaxCalculator {

    /**
     * Created lazily by getSatHelper, so read it only through that method.
     */
    private SatConfigRepository satHelper;

    /**
     * Shared parser that turns device replies into FiscalInvoice data and applies cancel replies
     * to the sale's invoice.
     */
    private SatResponseParser responseParser = new SatResponseParser();

    public SatSaleTransmitter(Sale saleInvoice) {
        super(saleInvoice);
    }

    private SatConfigRepository getSatHelper() {
        if(satHelper == null){
            satHelper = new SatConfigRepository();
        }
        return satHelper;
    }

    /**
     * Returns null only when the sale has no SAT id. When an id is set but no device matches it,
     * this throws instead, so callers can read null as "no SAT" and nothing else.
     */
    private TerminalDevice getTerminalDevice() throws SatException {
        if (saleInvoice.getSatId() == null) {
            return null;
        }
        TerminalDevice device = getSatHelper().findBySatOrId(saleInvoice.getSatId());
        if (device == null) {
            throw new SatException("Equipamento sat não encontrado.");
        }
        return device;
    }

    /**
     * Returns the device's layout version, not a serial; buildPayment compares it with the
     * LAYOUT_007 and LAYOUT_008 codes. It returns null when the sale has no SAT id.
     */
    private String getSatSerial() throws SatException {
        TerminalDevice device = getTerminalDevice();
        if (device == null) {
            return null;
        }
        return device.getLayoutVersion();
    }

    /**
     * Order matters here. buildSaleItem adds to baseAmountPis, baseAmountIcms and baseAmount for
     * every item, and adjustItemDiscounts and then distributeDiscount work from those totals, so
     * both must come after the whole item loop. Items whose product no longer exists come back
     * null and are left out.
     */
    private CfeInfo buildInvoice() throws Exception {
        CfeInfo saleInfo = new CfeInfo();
        saleInfo.setSatSerial(getSatSerial());
        saleInfo.setIdentification(buildIdentification());
        saleInfo.setContributor(buildContributorInfo());
        saleInfo.setCustomer(buildCustomer());
        for (Product item : saleInvoice.splitItemsComputed(false, false, true)) {
            CfeItem cfeItem = buildSaleItem(item);
            if(!FormatUtils.isNull(cfeItem)){
                saleInfo.getItems().add(cfeItem);
            }
        }
        adjustItemDiscounts(saleInfo.getItems());
        distributeDiscount(saleInfo.getItems());
        saleInfo.setPayments(buildItems());
        saleInfo.setDeliveryAddress(buildAddress());
        saleInfo.setTotals(buildEmptyInfo());
        saleInfo.setAdditionalInfo(buildAdditionalInfo());
        return saleInfo;
    }

    /**
     * Sends the built XML through SatClient.sale, using the socket peer's host address as ip, or
     * null when there is no socket, and stores the parsed invoice on the sale. It returns null
     * when the reply yields no invoice. Otherwise the sale copies the invoice's fiscal status, and
     * the customer's CPF, or else their CNPJ, replaces the value read back from the XML. XML
     * binding errors are rethrown as SatException with the same message.
     */
    @Override
    public FiscalInvoice executeWithDefault() throws Exception {
        try {
            CfeDocument saleDocument = new CfeDocument();
            saleDocument.setInfo(buildInvoice());
            TerminalCommand command = new TerminalCommand();
            command.setConfigSat(getTerminalDevice());
            command.setData(saleDocument.toXmlString(false));
            String ip = socket == null ? null : socket.getInetAddress().getHostAddress();
            saleInvoice.setInvoice(parseSaleResponse(new SatClient().sale(ip, command)));
            if (FormatUtils.isNull(saleInvoice.getInvoice())) {
                return null;
            }
            saleInvoice.setFiscalStatus(saleInvoice.getInvoice().getFiscalStatus());
            if (!FormatUtils.isNull(saleInvoice.getCustomer())) {
                if (!FormatUtils.isEmptyText(saleInvoice.getCustomer().getCpf())) {
                    saleInvoice.getInvoice().setCustomerCpf(this.saleInvoice.getCustomer().getCpf());
                } else if (!FormatUtils.isEmptyText(saleInvoice.getCustomer().getCnpj())) {
                    saleInvoice.getInvoice().setCustomerCnpj(this.saleInvoice.getCustomer().getCnpj());
                }
            }
            return saleInvoice.getInvoice();
        } catch (XmlBindingException e) {
            throw new SatException(e.getMessage());
        }
    }

    /**
     * Unlike the parser's cancellation, this rebuilds the identification from the current settings
     * and device instead of reading it from the stored sale XML. The given value becomes the data
     * signature.
     */
    private String buildSignedRequest(String sign) throws Exception {
        CfeDocument data = new CfeDocument();
        CfeInfo invoice = new CfeInfo();
        invoice.setDataSignature(sign);
        invoice.setIdentification(buildIdentification());
        data.setInfo(invoice);
        return data.toXmlString(true);
    }

    /**
     * Sends a cancellation for an issued invoice and returns whether the device accepted it. On
     * acceptance, applyCancelResponse sets the cancel XML and CANCELED status on the sale's
     * invoice. With no invoice or no invoice key, nothing is sent and the method returns true.
     */
    @Override
    public boolean isValid() throws Exception {
        if (saleInvoice.getInvoice() != null && saleInvoice.getInvoice().getInvoiceKey() != null) {
            TerminalCommand command = new TerminalCommand();
            command.setConfigSat(getTerminalDevice());
            command.setKey("CFe" + this.saleInvoice.getInvoice().getInvoiceKey());
            command.setData(this.buildSignedRequest(command.getCommandKey()));
            String ip = socket == null ? null : socket.getInetAddress().getHostAddress();
            JsonObject result = new SatClient().cancel(ip, command);
            return responseParser.applyCancelResponse(result, this.saleInvoice.getInvoice());
        }
        return true;
    }

    /**
     * Adds the seller's name to the parsed invoice. An unknown seller id gives an empty name,
     * because joinWithPipe maps null to "".
     */
    private FiscalInvoice parseSaleResponse(JsonObject result) throws Exception {
        FiscalInvoice invoice = responseParser.parseSaleResponse(result);
        if (FormatUtils.isNull(invoice)) {
            return null;
        }
        User seller = new UserDao().findById(saleInvoice.getSellerId());
        invoice.setSeller(joinWithPipe(seller == null ? null : seller.getName()));
        return invoice;
    }

    // Spreads the difference between the sale's service and delivery charges and the item charges over the items
    private void adjustItemDiscounts(List<CfeItem> itemsList) throws Exception {
        // The adjustment is the sale service charge plus the delivery charge, minus the prorated
        // service charges in baseAmountPis and the prorated delivery charges in baseAmountIcms; a
        // missing text counts as 0. For example, 10.00 + 5.00 − 9.99 − 5.00 = 0.01, which is added
        // to the first item's other charges.
        if( saleInvoice.getTaxValueText() != null || saleInvoice.getDeliveryTaxText() != null ){
            BigDecimal adjustmentValue = new BigDecimal( saleInvoice.getTaxValueText() == null ? "0" : saleInvoice.getTaxValueText() )
                    .add(new BigDecimal(saleInvoice.getDeliveryTaxText() == null ? "0" : saleInvoice.getDeliveryTaxText()))
                    .subtract(baseAmountPis).subtract(baseAmountIcms);
            if( adjustmentValue.signum() != 0 && !itemsList.isEmpty() ){
                if( adjustmentValue.signum() > 0 ){
                    itemsList.get(0).getProduct().setOtherCharges(FormatUtils.formatMoneyPlain(itemsList.get(0).getProduct().getOtherCharges() == null ? adjustmentValue :
                            new BigDecimal(itemsList.get(0).getProduct().getOtherCharges()).add(adjustmentValue)));
                }else{
                    // A negative adjustment is taken from the items in order, and only from those
                    // with positive other charges. For example, −3.00 over charges of 2.00 and
                    // 4.00 zeroes the first item, carries −1.00 forward, and leaves 3.00 on the
                    // second. Any remainder after the last item is not applied.
                    for (CfeItem item : itemsList) {
                        BigDecimal currentOtherCharges = item.getProduct().getOtherCharges() == null
                                ? BigDecimal.ZERO : new BigDecimal(item.getProduct().getOtherCharges());
                        if( currentOtherCharges.signum() < 1 ){
                            continue;
                        }
                        if( currentOtherCharges.add(adjustmentValue).signum() >= 0 ){
                            item.getProduct().setOtherCharges(FormatUtils.formatMoneyPlain(currentOtherCharges.add(adjustmentValue)));
                            break;
                        }
                        adjustmentValue = adjustmentValue.add(currentOtherCharges).setScale(2, RoundingMode.HALF_UP);
                        item.getProduct().setOtherCharges(FormatUtils.formatMoneyPlain(BigDecimal.ZERO));
                    }
                }
            }
        }
    }

    // Spreads the remaining sale discount over the items until the item discounts add up to it
    private void distributeDiscount(List<CfeItem> itemsList) throws Exception {
        // baseAmount holds the item discounts already set by buildProductDetails. The gap is
        // recomputed on each pass because baseAmount grows as items absorb it. For example, a sale
        // discount of 10.00 against item discounts totalling 9.98 gives the first item with a
        // positive amount 0.02 more.
        BigDecimal discount = FormatUtils.parseDecimalOrZero(saleInvoice.getDiscountText());
        for (CfeItem item : itemsList) {
            BigDecimal difference = discount.subtract(baseAmount);
            if (difference.signum() == 0) {
                return;
            }
            cfe.detail.Product product = item.getProduct();
            BigDecimal sendPrice = new BigDecimal(product.getQuantity()).multiply(new BigDecimal(product.getUnitPrice()));
            BigDecimal otherCharges = FormatUtils.parseDecimalOrZero(product.getOtherCharges());
            BigDecimal productDiscount = FormatUtils.parseDecimalOrZero(product.getDiscount());
            // The amount is quantity × unit price + other charges − current discount. Items with
            // nothing left are skipped.
            BigDecimal amount = sendPrice.add(otherCharges).subtract(productDiscount);
            if (amount.signum() <= 0) {
                continue;
            }
            // A positive gap is capped at the item's remaining amount, and a negative gap at the
            // item's current discount. This keeps every item discount between zero and the item's
            // amount. For example, a gap of −1.00 on a 0.50 discount sets that discount to 0 and
            // leaves −0.50 for the next item.
            if (amount.subtract(difference).signum() < 0) {
                difference = amount;
            }
            if (productDiscount.add(difference).signum() < 0) {
                difference = productDiscount.negate();
            }
            item.getProduct().setDiscount(FormatUtils.formatMoneyPlain(productDiscount.add(difference)));
            baseAmount = baseAmount.add(difference);
        }
    }

    /**
     * Totals are sent empty; nothing here fills them.
     */
    private Totals buildEmptyInfo() {
        return new Totals();
    }

    /**
     * A null payment stands for the whole sale: code "01" with the sale total as its amount. A
     * payment with an empty code also gets "01", and one with a null amount gets the sale total.
     * Codes 03, 04, 10 and 11 get admin code "999". The authorization code is set only for codes
     * 03, 04, 10, 11 and 17, only when it is non-empty, and only when the layout version is
     * neither LAYOUT_007 nor LAYOUT_008.
     */
    private CfePayment buildPayment(Payment payment) throws Exception {
        CfePayment cfePayment = new CfePayment();
        cfePayment.setCMP(!FormatUtils.isNull(payment) && !FormatUtils.isEmptyText(payment.getNfeCode()) ? payment.getNfeCode() : "01");
        cfePayment.setAmount(FormatUtils.formatTextMoney(payment != null && payment.getAmount() != null ? payment.getAmount() : saleInvoice.getTotalText()));
        if (payment != null && Arrays.asList("03", "04", "10", "11").contains(payment.getNfeCode())) {
            cfePayment.setAdminCode("999");
        }
        if (!Arrays.asList(LayoutVersion.LAYOUT_007.getCode(), LayoutVersion.LAYOUT_008.getCode()).contains(getSatSerial())
                && payment != null
                && Arrays.asList("03", "04", "10", "11", "17").contains(payment.getNfeCode())
                && !FormatUtils.isEmptyText(payment.getAuthorizationCode())) {
            String authorizationCode = payment.getAuthorizationCode();
            if (!FormatUtils.isEmptyText(authorizationCode)) {
                cfePayment.setAuthorization(authorizationCode);
            }
        }
        return cfePayment;
    }

    /**
     * Sends no delivery address unless street, number, district, city and state abbreviation are
     * all non-null. The complement is optional and becomes "" when null.
     */
    private CfeAddress buildAddress() throws Exception {
        Address address = saleInvoice.getDeliveryAddress();
        if (address == null) {
            return null;
        }
        if (address.getStreet() == null) {
            return null;
        }
        if (address.getNumber() == null) {
            return null;
        }
        if (address.getDistrict() == null) {
            return null;
        }
        if (address.getCity() == null) {
            return null;
        }
        if (address.getFederativeUnitAbb() == null) {
            return null;
        }
        CfeAddress cfeAddress = new CfeAddress();
        cfeAddress.setStreet(joinWithPipe(address.getStreet()));
        cfeAddress.setNumber(joinWithPipe(address.getNumber()));
        cfeAddress.setComplement(joinWithPipe(address.getTrimmedComplement()));
        cfeAddress.setDistrict(joinWithPipe(address.getDistrict()));
        cfeAddress.setCity(joinWithPipe(address.getCity()));
        cfeAddress.setFederativeUnit(address.getFederativeUnitAbb());
        return cfeAddress;
    }

    /**
     * Adds one entry per sale payment, or a single default entry from buildPayment(null) when the
     * sale has none. getPayments() must not be null.
     */
    private PaymentList buildItems() throws Exception {
        PaymentList paymentList = new PaymentList();
        if (this.saleInvoice.getPayments().isEmpty()) {
            paymentList.getPayments().add(buildPayment(null));
            return paymentList;
        }
        for (Payment payment : this.saleInvoice.getPayments()) {
            paymentList.getPayments().add(buildPayment(payment));
        }
        return paymentList;
    }

    /**
     * The product is reloaded by id to get its tax settings, which stay attached to the item only
     * while its details and taxes are built and are cleared afterwards. A product without tax
     * settings gets an empty ProductTax. Returns null when the product no longer exists, and
     * buildInvoice drops such items.
     */
    private CfeItem buildSaleItem(Product item) throws Exception {
        CfeItem should = new CfeItem();
        Product product = new ProductDao().findById(item.getId());
        if(product == null){
            return null;
        }
        item.setProductInvoice(product.getProductInvoice() == null ? new ProductTax() : product.getProductInvoice());
        should.setProduct(buildProductDetails(item));
        should.setTaxes(buildTaxes(item));
        item.setProductInvoice(null);
        return should;
    }

    /**
     * Null when the sale has no SAT id. The CNPJ is the cnpjSoftwareHouseHomolog constant when the
     * SAT type setting is "2", and cnpjSoftwareHouse otherwise. The series is the app id
     * zero-padded to three digits and cut to three, e.g. 7 gives "007" and 1234 gives "123".
     */
    private CfeIdentification buildIdentification() throws Exception {
        TerminalDevice terminalDevice = getTerminalDevice();
        if (terminalDevice == null) {
            return null;
        }
        CfeIdentification identification = new CfeIdentification();
        identification.setCnpj("2".equals(settings.getSatType()) ? AppConfig.cnpjSoftwareHouseHomolog : AppConfig.cnpjSoftwareHouse);
        identification.setSignature(terminalDevice.getSignature());
        if (saleInvoice.getAppId() != null) {
            identification.setSeries(String.format("%03d", saleInvoice.getAppId()).substring(0, 3));
        }
        return identification;
    }

    /**
     * The state registration keeps digits only, and the ISSQN ratio is always "N".
     */
    private Emitter buildContributorInfo() throws Exception {
        Emitter emitter = new Emitter();
        emitter.setCnpj(settings.getCnpj());
        if (settings.getIe() != null) {
            emitter.setStateRegistration(FormatUtils.digitsOnly(settings.getIe()));
        }
        emitter.setIssqnRatio("N");
        return emitter;
    }

    /**
     * With no customer, an empty recipient is sent. CNPJ and CPF are each set when non-empty, so
     * both can appear. The address is set only when it is longer than one character.
     */
    private CfeRecipient buildCustomer() throws Exception {
        CfeRecipient recipient = new CfeRecipient();
        if (this.saleInvoice.getCustomer() == null) {
            return recipient;
        }
        if (this.saleInvoice.getCustomer().getCnpj() != null && !this.saleInvoice.getCustomer().getCnpj().isEmpty()) {
            recipient.setCnpj(this.saleInvoice.getCustomer().getCnpj());
        }
        if (this.saleInvoice.getCustomer().getCpf() != null && !this.saleInvoice.getCustomer().getCpf().isEmpty()) {
            recipient.setCpf(this.saleInvoice.getCustomer().getCpf());
        }
        if (this.saleInvoice.getCustomer().getAddress() != null && this.saleInvoice.getCustomer().getAddress().length() > 1) {
            recipient.setAddress(joinWithPipe(this.saleInvoice.getCustomer().getAddress()));
        }
        return recipient;
    }

    /**
     * Other charges are the prorated service fee plus the prorated delivery fee; the two parts are
     * also added to baseAmountPis and baseAmountIcms for adjustItemDiscounts. For example, a total
     * of 8.00 with 2.00 in charges and a 12.00 discount caps the discount at 10.00. baseAmount
     * gets the discount rounded half-up to cents, which distributeDiscount later compares with the
     * sale discount.
     */
    private cfe.detail.Product buildProductDetails(Product productItem) throws Exception {
        cfe.detail.Product detail = new cfe.detail.Product();
        if (productItem.getCode() != null && !productItem.getCode().isEmpty()) {
            detail.setCProd(joinWithPipe(productItem.getCode()));
        }
        if (productItem.getName() != null && !productItem.getName().isEmpty()) {
            detail.setDescription(joinWithPipe(productItem.getName()));
        }
        detail.setUnit(productItem.getUnitForDisplay());
        detail.setCfop(productItem.getProductInvoice().getCfop());
        detail.setUnitPrice(FormatUtils.formatTextMoney(productItem.getUnitaryValueText()));
        detail.setQuantity(FormatUtils.formatTextDecimal(productItem.getAmountText(), 4));
        detail.setNcm(productItem.getProductInvoice().getNcm());
        BigDecimal otherCharges = FormatUtils.doubleToDecimalOrZero(productItem.getProratedServiceTax());
        BigDecimal deliveryTax = FormatUtils.doubleToDecimalOrZero(productItem.getProratedDeliveryTax());
        BigDecimal discount = FormatUtils.doubleToDecimalOrZero(productItem.computeDiscountSum());
        BigDecimal itemsTotal = FormatUtils.parseDecimalOrZero(productItem.getTotalValueText());
        BigDecimal sum = deliveryTax.add(otherCharges);
        detail.setOtherCharges(FormatUtils.formatMoneyPlain(sum));
        baseAmountPis = baseAmountPis.add(otherCharges);
        baseAmountIcms = baseAmountIcms.add(deliveryTax);
        BigDecimal total = itemsTotal.add(sum);
        // The discount may not exceed the item total
        if (!FormatUtils.isZeroDecimal(discount) && total.signum() > 0 && total.subtract(discount).signum() < 0) {
            discount = total;
        }
        baseAmount = baseAmount.add(discount.setScale(2, RoundingMode.HALF_UP) );
        detail.setDiscount(FormatUtils.formatMoneyPlain(discount));
        detail.setRuleIndicator("A");
        return detail;
    }

    /**
     * buildPisTax returns the ICMS group. The Lei 12.741 estimate is set only when the product has
     * IBPT rates and a total text. The ICMS deduction share counts only for items that charge the
     * service fee.
     */
    private Taxes buildTaxes(Product item) throws Exception {
        Taxes taxes = new Taxes();
        taxes.setIcms(buildPisTax(item));
        taxes.setCofins(buildCofinsTax(item));
        taxes.setPis(buildPisSt(item));
        TaxRates taxRates = item.getProductInvoice().getIbpt();
        if (taxRates != null && item.getTotalValueText() != null) {
            BigDecimal productValue = item.getTotalValueText() == null ? BigDecimal.ZERO : new BigDecimal(item.getTotalValueText());
            BigDecimal ipiDecimal = item.getTotalValueText() == null ? BigDecimal.ZERO : percentOfString(item.getTotalValueText(), ipiTotal);
            BigDecimal amountIcms = item.getTotalValueText() == null ? BigDecimal.ZERO : percentOfString(item.getTotalValueText(), icmsAmount);
            BigDecimal deductionIcms = BigDecimal.ZERO;
            if (!FormatUtils.isEmptyText(item.getTotalValueText()) && item.getChargeServiceFee()) {
                deductionIcms = percentOfString(item.getTotalValueText(), icmsDeduction);
            }
            taxes.setVItem12741(accumulateTaxes(taxRates, productValue, ipiDecimal, amountIcms, deductionIcms));
            return taxes;
        }
        return taxes;
    }

    /**
     * Returns null when the product has no ICMS setup. A missing tributary group passes a null
     * code.
     */
    private IcmsGroup buildPisTax(Product item) throws Exception {
        IcmsConfig config = item.getProductInvoice().getIcmsGroup();
        if (config == null) {
            return null;
        }
        IcmsGroup icms = new IcmsGroup();
        icms.fillIcms(item.getProductInvoice().getIcmsOrigin(), config.getTributaryGroup()==null ? null : config.getTributaryGroup().getCode(), FormatUtils.formatDoubleMoney(config.getPercentIcms()));
        return icms;
    }

    /**
     * The rate is the COFINS percent × 0.01, e.g. 7.6 gives 0.0760. The item total is reduced by
     * the item's discounts unless the NF-e service tax setting is on, while the last value passed
     * is rate × the full item total. For example, a total of 100.00 with a 10.00 discount at 7.6%
     * passes 90.00 and 7.6000.
     */
    private CofinsGroup buildCofinsTax(Product item) throws Exception {
        PisCofinsGroup pisSettings = item.getProductInvoice().getPisCofinsGroup();
        if (pisSettings == null || pisSettings.getCofinsGroupTax() == null) {
            return null;
        }
        CofinsGroup cofinsInfo = new CofinsGroup();
        BigDecimal percent = BigDecimal.valueOf(pisSettings.getPercentCofins().doubleValue()).multiply(new BigDecimal("0.01"));
        BigDecimal productTotal = FormatUtils.parseDecimalOrZero(item.getTotalValueText());
        if(!settings.isNfeServiceTax()){
            productTotal = productTotal.subtract(FormatUtils.doubleToDecimalOrZero(item.computeDiscountSum()));
        }
        cofinsInfo.fillByCst(pisSettings.getCofinsGroupTax().getCode(), FormatUtils.formatMoneyPlain(productTotal), FormatUtils.formatDecimalScale(percent, 4), FormatUtils.formatTextDecimal(item.getAmountText(), 4), FormatUtils.formatDecimalScale(percent.multiply(new BigDecimal(item.getTotalValueText())), 4));
        return cofinsInfo;
    }

    /**
     * Same calculation as buildCofinsTax, using the PIS group and percent. Returns null when no
     * PIS group is set.
     */
    private PisGroup buildPisSt(Product item) throws Exception {
        PisCofinsGroup pisSettings = item.getProductInvoice().getPisCofinsGroup();
        if (pisSettings == null || pisSettings.getPisGroupTax() == null) {
            return null;
        }
        PisGroup pisInfo = new PisGroup();
        BigDecimal percent = BigDecimal.valueOf(pisSettings.getPercentPis().doubleValue()).multiply(new BigDecimal("0.01"));
        BigDecimal productTotal = FormatUtils.parseDecimalOrZero(item.getTotalValueText());
        if(!settings.isNfeServiceTax()){
            productTotal = productTotal.subtract(FormatUtils.doubleToDecimalOrZero(item.computeDiscountSum()));
        }
        pisInfo.fillPis(pisSettings.getPisGroupTax().getCode(), FormatUtils.formatMoneyPlain(productTotal), FormatUtils.formatDecimalScale(percent, 4), FormatUtils.formatTextDecimal(item.getAmountText(), 4), FormatUtils.formatDecimalScale(percent.multiply(new BigDecimal(item.getTotalValueText())), 4));
        return pisInfo;
    }

    private CfeSignature buildAdditionalInfo() throws Exception {
        CfeSignature infoAdditionalInfo = new CfeSignature();
        infoAdditionalInfo.setText(joinWithPipe(buildTaxMessage().toString()));
        return infoAdditionalInfo;
    }

    // Joins the values with "|", null values become empty
    private String joinWithPipe(String... list) {
        String text = null;
        for (String s : list) {
            if (s == null) {
                s = "";
            }
            if (text == null) {
                text = s;
            } else {
                text = text + "|" + s;
            }
        }
        return text;
    }

    /**
     * The offline job is keyed by the sale key.
     */
    @Override
    public BaseJob createJob() {
        return new SaleInvoiceSatOfflineJob(saleInvoice.getKey());
    }

    @Override
    public int getType() {
        return 59;
    }

    /**
     * Returns true when there is no invoice to cancel. An invoice that already has cancel XML
     * counts as canceled without contacting the device; otherwise isValid sends the cancellation.
     * When isPosA is false, success without cancel XML (as when the invoice has no key) returns
     * false, and any other success submits an offline destroy job to the "pos" queue. The receipt
     * prints only when requested, the print point is enabled and the invoice reports canceled.
     */
    @Override
    public boolean process(boolean printComanda, PrintPoint printPoint) throws Exception {
        if (saleInvoice.getInvoice() == null) {
            return true;
        }
        boolean isCanceled = false, isValid = false;
        if (saleInvoice.getInvoice().getXmlCancel() != null) {
            isCanceled = true;
        } else if( (isValid = isValid()) ){
            if(!saleInvoice.isPosA()) {
                if (FormatUtils.isEmptyText(saleInvoice.getInvoice().getXmlCancel())) {
                    return false;
                }
                new JobSubmitter(new SaleInvoiceSatOfflineDestroyJob(saleInvoice.getKey()), "pos");
            }
        }
        if (printComanda && printPoint != null && printPoint.isEnabled() && saleInvoice.getInvoice().isCanceled()) {
            new SaleInvoiceCancelReceipt(new AppSessionDao().findCurrent(), printPoint, saleInvoice, isCanceled, socket).execute();
        }
        return isCanceled || isValid;
    }

}
