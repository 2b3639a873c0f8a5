/*
 * Builds a model-65 consumer invoice (NFC-e) from a Sale, with contingency emission type, and
 * hands it to NfeXmlProcessor for XML generation and checking. emit drives the whole run under one
 * class-wide lock. It reads the serie and builds identification, issuer, recipient and one item
 * per product and per combo unit. It then spreads the sale-level increase, service fee and
 * discount across the items; when any of them changed something, or tips apply, it rebuilds every
 * item's ICMS, PIS, COFINS and IBS/CBS groups. The item and tax builders add into running totals
 * kept in this object and its base class, which buildTotals writes out. The serie number advances
 * only after transmitXml returns.
 */
package core.fiscal;

import config.AppConfig;
import core.d.c.h.ibpt.TaxRates;
import core.d.c.h.ibscbs.TaxClassification;
import core.d.c.h.icms.BcDeterminationGroup;
import core.d.c.h.icms.TributaryGroup;
import core.d.c.h.piscofins.CofinsGroup;
import core.d.c.h.product.ProductTax;
import core.company.Certificate;
import core.company.Company;
import core.company.Serie;
import core.printer.model.PrintPoint;
import core.invoice.model.Combo;
import core.invoice.model.FiscalInvoice;
import core.invoice.model.Payment;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.config.model.Terminal;
import core.config.model.User;
import core.data.mongo.InvoiceSettingsRepository;
import core.data.mongo.ProductDao;
import core.data.mongo.UserDao;
import core.enums.ProcessingStatus;
import core.jobs.BaseJob;
import core.jobs.api.SaleInvoiceOfflineStoreJob;

import exceptions.FiscalValidationException;
import exceptions.NfeValidationException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nfe.NfeXmlProcessor;
import nfe.codigos.ConsumerType;
import nfe.codigos.DanfeFormat;
import nfe.codigos.DestinationScope;
import nfe.codigos.EmissionType;
import nfe.codigos.Environment;
import nfe.codigos.ExemptionReason;
import nfe.codigos.FreightResponsibility;
import nfe.codigos.GoodsOrigin;
import nfe.codigos.IcmsBasisMethod;
import nfe.codigos.IcmsContributorType;
import nfe.codigos.InvoiceFinality;
import nfe.codigos.InvoiceModel;
import nfe.codigos.ItemType;
import nfe.codigos.OperationDirection;
import nfe.codigos.PaymentMethod;
import nfe.codigos.PaymentTerm;
import nfe.codigos.PisCst;
import nfe.codigos.PurchasePresence;
import nfe.codigos.StateCode;
import nfe.codigos.TaxIdType;
import nfe.codigos.TaxRegime;
import nfe.codigos.YesNoFlag;
import nfe.group.AdditionalInfo;
import nfe.group.Address;
import nfe.group.AuthorizedXml;
import nfe.group.Identification;
import nfe.group.ItemDetail;
import nfe.group.Issuer;
import nfe.group.Nfe;
import nfe.group.Recipient;
import nfe.group.TaxGroup;
import nfe.group.TechResponsible;
import nfe.group.Total;
import nfe.group.Transport;
import nfe.cofins2.Cofins;
import nfe.combustivel.Combustivel;
import nfe.ibscbs.GrupoCbs;
import nfe.ibscbs.GrupoIbsCbs;
import nfe.ibscbs.IbsUfMun;
import nfe.ibscbs.IbsCbsTotal;
import nfe.ibscbs.IbsCbsTrib;
import nfe.ibscbs.GrupoIbs;
import nfe.ibscbs.Reducao;
import nfe.ibscbs.IbsCbsDetalhe;
import nfe.icms.Icms;
import nfe.icms.IcmsSn;
import nfe.icms.IcmsTotal;
import nfe.pagamento.CardPayment;
import nfe.pagamento.PaymentDetail;
import nfe.pagamento.PaymentGroup;
import nfe.pis.PisGroup;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.system.FormatUtils;
import text.cleanup.SchemaMessages;

/**
 * Extends AbstractTaxCalculator and reads and updates inherited state alongside its own totals:
 * settings, saleInvoice, the company, grossAmount, netAmount, baseAmount, pisAmount, cofinsAmount,
 * totalTax, ipiTotal, icmsAmount and icmsDeduction.
 */
public class NfceInvoiceBuilder extends AbstractTaxCalculator {

    private static final Logger LOGGER = LoggerFactory.getLogger("nfce");

    // NFC-e totals summed item by item (the others are kept by the base class)
    private BigDecimal totalIncrease = BigDecimal.ZERO, totalServiceFee = BigDecimal.ZERO, totalIcmsExempt = BigDecimal.ZERO,
            totalIcms = BigDecimal.ZERO, totalFcp = BigDecimal.ZERO, totalIbsCbsBase = BigDecimal.ZERO, totalIbs = BigDecimal.ZERO,
            totalIbsUf = BigDecimal.ZERO, totalIbsMun = BigDecimal.ZERO, totalCbs = BigDecimal.ZERO;

    public NfceInvoiceBuilder(Sale saleInvoice) {
        super(saleInvoice);
    }

    /**
     * Passes the sale, terminal and company settings straight to the base class constructor; apart
     * from that, only the zeroed totals above are set up here.
     */
    public NfceInvoiceBuilder(Sale saleInvoice, Terminal saleTerminal, Company fiscalSettings) {
        super(saleInvoice, saleTerminal, fiscalSettings);
    }

    // read from the store, under the emit lock: another builder may have advanced the serie since this one was built
    private static synchronized Serie currentSerie() {
        // Builds a new repository on each call and returns the stored NFC-e serie;
        // buildIdentification adds one to its current number to get the document number.
        return new InvoiceSettingsRepository().findSettings().getSerieNfce();
    }

    // Moves the NFC-e serie to its next number once an invoice has been generated.
    private static synchronized void advanceSerie() {
        // emit calls this only after transmitXml returns, while it still holds the class lock, so
        // no other emit can run between reading the number and advancing it.
        new InvoiceSettingsRepository().nextNfceSerie();
    }

    /**
     * Validates the certificate before taking the lock, then holds the NfceInvoiceBuilder class
     * monitor for the whole build and transmission. currentSerie and advanceSerie are static
     * synchronized on that same monitor, so within this JVM the number that is read and the number
     * that is advanced cannot interleave with another emit. An NfeValidationException is logged
     * and rethrown as SatException with the same message; other exceptions pass through unchanged.
     */
    @Override
    public FiscalInvoice emit() throws Exception {
        // Fails fast with a SatException for a missing, invalid or expired certificate, before any
        // repository read or item building.
        validateCertificate(settings);
        synchronized (NfceInvoiceBuilder.class) {
        try {
            Nfe nfe = new Nfe();

            nfe.setIdentification(buildIdentification());
            nfe.setIssuer(buildIssuerInfo());
            nfe.setRecipient(buildRecipientInfo());
            nfe.setDocuments(buildAuthorizedXmls());
            // Maps each source product to its built item so the rebuild pass below can recompute
            // taxes from both; item order later follows HashMap iteration, not the order of the
            // sale.
            Map<Product, ItemDetail> productMap = new HashMap<>();
            for (Product product : saleInvoice.getProducts()) {
                // buildProductItem attaches the product's tax settings, builds the first tax
                // groups and adds into the gross, increase, service-fee and tax totals, and into
                // netAmount when the item has a discount.
                productMap.put(product, buildProductItem(product));
            }

            for (Combo combo : saleInvoice.getCombos()) {
                // The combo amount is parsed and then truncated by intValue, so an amount of 2.5
                // yields two copies of each combo product and an amount of 0.9 yields none.
                for (int i = 0; i < new BigDecimal(combo.getAmount()).intValue(); i++) {
                    for (Product product : combo.getProducts()) {
                        // A JSON round trip into a new Product keeps per-unit changes, such as the
                        // service-fee flag and the attached tax settings, off the combo's own
                        // product objects.
                        Product copy = (Product) new Product().fromJson(product.toJson());
                        copy.setChargeServiceFee(combo.getChargeServiceFee());
                        productMap.put(copy, buildProductItem(copy));
                    }
                }
            }
            // The working list shares its ItemDetail objects with productMap, so adjustments made
            // through the list are seen by the tax rebuild and by the totals that read the map.
            List<ItemDetail> items = new ArrayList<>(productMap.values());
            // All three adjustments always run because their results are stored before being
            // tested; each one reports whether it changed an item, and any change forces the taxes
            // below to be rebuilt from the adjusted values.
            boolean increaseApplied = this.applyIncrease(items);
            boolean serviceFeeApplied = this.applyServiceFee(items);
            boolean discountApplied = this.applyDiscount(items);
            // shouldUseDeduction also forces the rebuild, because in that case the tip items are
            // added below.
            if (increaseApplied || serviceFeeApplied || discountApplied || shouldUseDeduction()) {
                // These inherited fields feed the discount and increase shares in
                // buildProductItem; they are zeroed before the tip items are built, so those items
                // read zero for both.
                ipiTotal = BigDecimal.ZERO;
                icmsAmount = BigDecimal.ZERO;
                // The tip split requires saleTotal to be larger than the service fee: a fee equal
                // to the total leaves a zero base, and the divide below throws
                // ArithmeticException.
                BigDecimal saleTotal = new BigDecimal(saleInvoice.getTotalValueText());
                if (this.shouldUseDeduction() && saleTotal.signum() > 0) {
                    // The service fee is split into a tip item (up to 10%) and an excess tip item.
                    BigDecimal serviceFeeAmount = new BigDecimal(saleInvoice.getServiceFeeText());
                    BigDecimal taxableBase = saleTotal.subtract(serviceFeeAmount);
                    // The fee as a percentage of the total without the fee, at two decimals: a
                    // total of 110 with a fee of 15 gives 1500 / 95 = 15.79.
                    BigDecimal gorjetaPercentual = serviceFeeAmount.multiply(new BigDecimal("100"))
                            .divide(taxableBase, 2, RoundingMode.HALF_UP);
                    // Only the part above 10 points counts as excess. At 15.79 the excess is 5.79
                    // and the regular tip gets 10; at 8 the excess is clamped to 0 and the regular
                    // tip gets all 8.
                    BigDecimal gorjetaExcedentePercentual = gorjetaPercentual.subtract(BigDecimal.TEN);
                    if (gorjetaExcedentePercentual.signum() < 0) {
                        gorjetaExcedentePercentual = BigDecimal.ZERO;
                    }
                    BigDecimal gorjetaBase = this.applyPercent(taxableBase, gorjetaPercentual.subtract(gorjetaExcedentePercentual));
                    BigDecimal gorjetaExcedenteBase = this.applyPercent(taxableBase, gorjetaExcedentePercentual);
                    ProductDao productDao = new ProductDao();
                    // Each tip item is created only when its share is positive, from the active
                    // product with the fixed code, as one unit priced at that share; if the
                    // product is missing, the emission stops with a SatException.
                    if (gorjetaBase.signum() > 0) {
                        Product gorjeta = productDao.findActiveByCode("GORJ");
                        if (gorjeta == null) {
                            throw new SatException("Produto GORJETA não encontrado.");
                        }
                        gorjeta.setAmountText("1");
                        gorjeta.setUnitaryValueText(gorjetaBase.toPlainString());
                        gorjeta.setTotalValueText(gorjetaBase.toPlainString());
                        // buildProductItem adds the tip to the gross total; the tip is put into
                        // both productMap and items so that it is taxed in the rebuild and appears
                        // on the invoice.
                        ItemDetail gorjetaItem = this.buildProductItem(gorjeta);
                        productMap.put(gorjeta, gorjetaItem);
                        items.add(gorjetaItem);
                    }
                    if (gorjetaExcedenteBase.signum() > 0) {
                        Product gorjetaExcedente = productDao.findActiveByCode("GORJEX");
                        if (gorjetaExcedente == null) {
                            throw new SatException("Produto GORJETA EXCEDENTE não encontrado.");
                        }
                        gorjetaExcedente.setAmountText("1");
                        gorjetaExcedente.setUnitaryValueText(gorjetaExcedenteBase.toPlainString());
                        gorjetaExcedente.setTotalValueText(gorjetaExcedenteBase.toPlainString());
                        ItemDetail gorjetaExcedenteItem = this.buildProductItem(gorjetaExcedente);
                        productMap.put(gorjetaExcedente, gorjetaExcedenteItem);
                        items.add(gorjetaExcedenteItem);
                    }
                    // Clears the sale's service fee once it has been moved into tip items, before
                    // buildTotals reads the fee text.
                    saleInvoice.setServiceFee(0.0);
                }
                // The tax totals are cleared only after the tip items are built. This drops
                // everything the first pass accumulated for every item, tips included, so the
                // rebuild loop counts each item exactly once.
                totalIcmsExempt = BigDecimal.ZERO;
                baseAmount = BigDecimal.ZERO;
                totalIcms = BigDecimal.ZERO;
                pisAmount = BigDecimal.ZERO;
                cofinsAmount = BigDecimal.ZERO;
                totalFcp = BigDecimal.ZERO;
                totalIbsCbsBase = BigDecimal.ZERO;
                totalIbs = BigDecimal.ZERO;
                totalIbsUf = BigDecimal.ZERO;
                totalIbsMun = BigDecimal.ZERO;
                totalCbs = BigDecimal.ZERO;
                // Rebuilds each item's tax groups from its final total, discount, other expenses
                // and service fee. This needs each product's ProductTax still attached, so it must
                // stay before the clearing step below.
                for (Map.Entry<Product, ItemDetail> item : productMap.entrySet()) {
                    item.getValue().setTax(buildTaxes(item.getKey(), item.getValue()));
                }
            }
            // Removes the ProductTax that buildProductItem attached to each product, including the
            // sale's own product objects; nothing after this point reads it.
            productMap.keySet().forEach((key) -> {
                key.setProductTax(null);
            });
            // The invoice lists the items in working-list order, with the tip items at the end.
            nfe.setItems(items);
            // The transport group is fixed to no freight.
            nfe.setTransport(new Transport(FreightResponsibility.SEM_FRETE));
            // buildTotals must run after every item and tax group is final, since it reads the
            // running totals and each item's IBS/CBS group.
            nfe.setTotal(buildTotals(productMap));
            nfe.setPayment(buildPayments());
            nfe.setAdditionalInfo(buildAdditionalInfo());
            // The company state is checked here, after building and before transmission; the
            // earlier builders only skip the state when it is blank.
            if (FormatUtils.isEmptyText(this.getCompany().getState())) {
                throw new SatException("Empresa sem informação de endereço.");
            }
            // Only companies in these states get the technical-responsible group, and even then
            // buildTechResponsible returns null when no source is configured.
            if (Arrays.asList(StateCode.AM, StateCode.MS, StateCode.PE, StateCode.SC, StateCode.TO, StateCode.DF, StateCode.PR, StateCode.SP, StateCode.MG, StateCode.MA, StateCode.ES).contains(StateCode.fromCode(this.getCompany().getState()))) {
                nfe.setTechResponsible(buildTechResponsible());
            }
            NfeXmlProcessor processor = new NfeXmlProcessor(nfe);
            // The CSC token and id are handed to the processor only when they are configured.
            if (settings.getCscToken() != null) processor.setCscToken(settings.getCscToken());
            if (settings.getCscId() != null) processor.setCscId(settings.getCscId());

            // If transmitXml returns null, the sale's invoice becomes null, its fiscal status is
            // left unchanged and the serie still advances.
            this.saleInvoice.setInvoice(this.transmitXml(processor));
            if (this.saleInvoice.getInvoice() != null) {
                this.saleInvoice.setFiscalStatus(this.saleInvoice.getInvoice().getFiscalStatus());
            }
            // Any exception thrown before this line leaves the serie unadvanced, so the next emit
            // reads the same current number again.
            NfceInvoiceBuilder.advanceSerie();
            return saleInvoice.getInvoice();
        } catch (NfeValidationException ex) {
            // Logged with its stack trace, then rethrown as a SatException that carries only the
            // message.
            LOGGER.warn(ex.getMessage(), ex);
            throw new SatException(ex.getMessage());
        }
        }
    }

    /**
     * Builds one invoice item. It loads the stored product by productHasGridId, or by id when that
     * is empty, to get its tax settings, then fills codes, quantities and values. It computes the
     * item's share of the sale discount, increase and service fee, builds the first tax groups on
     * the resulting base, and adds into the running totals.
     */
    private ItemDetail buildProductItem(Product product) throws Exception {
        Product productGrid = new ProductDao().findById(FormatUtils.defaultIfEmpty(product.getProductHasGridId(), product.getId()));
        if (productGrid == null) {
            // A product that cannot be loaded aborts the whole emission.
            throw new SatException("Produto com configurações fiscais invalidas.");
        }
        // Missing tax settings become an empty ProductTax, so later calls to getProductTax() need
        // no null check, though its inner groups may still be null.
        product.setProductTax(productGrid.getProductTax() == null ? new ProductTax() : productGrid.getProductTax());
        ItemDetail item = new ItemDetail(ItemType.PRODUTO);
        if (product.getCode() != null && !product.getCode().isEmpty()) {
            item.setCode(stripTags(product.getCode()));
        }
        // Both GTIN fields always get the fixed text, whatever the product holds.
        item.setGtin("SEM GTIN");
        item.setTradeGtin("SEM GTIN");
        if (product.getName() != null) {
            // In the homologation environment every item description is replaced by the fixed
            // notice text.
            item.setDescription(Environment.fromCode(settings.getEnvironment()).equals(Environment.HOMOLOGACAO) ? "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL" : stripTags(product.getName()));
        }
        if (product.getProductTax().getNcm() != null) {
            item.setNcm(product.getProductTax().getNcm());
        }
        if (product.getProductTax().getCest() != null) {
            item.setCest(product.getProductTax().getCest());
        }
        if (product.getProductTax().getCfop() != null) {
            item.setCfop(product.getProductTax().getCfop());
        }
        if (product.getUnit() != null) {
            item.setUnit(product.getUnit());
        }
        if (product.getProductTax().getCbenef() != null && !product.getProductTax().getCbenef().isEmpty()) {
            item.setCbenef(product.getProductTax().getCbenef());
        }
        // Quantity is written with 4 decimals and unit value with 10; the trade fields below use
        // the same scales.
        item.setQuantity(FormatUtils.formatTextDecimal(product.getAmount(), 4));
        item.setUnitValue(FormatUtils.formatTextDecimal(product.getUnitaryValue(), 10));

        // With no total text, the item total and every share are zero.
        BigDecimal productTotal = product.getTotalValueText() == null ? BigDecimal.ZERO : new BigDecimal(product.getTotalValueText());
        // The sale-level discount and increase shares come from the item's total text and the
        // inherited ipiTotal and icmsAmount fields through percentOfString; emit zeroes both
        // fields before it builds tip items.
        BigDecimal discountAmount = product.getTotalValueText() == null ? BigDecimal.ZERO : percentOfString(product.getTotalValueText(), ipiTotal);
        BigDecimal increaseAmount = product.getTotalValueText() == null ? BigDecimal.ZERO : percentOfString(product.getTotalValueText(), icmsAmount);
        BigDecimal serviceFeeAmount = BigDecimal.ZERO;
        // Only items flagged by isTapItem take a service-fee share, from icmsDeduction, and only
        // they get a serviceFee field; applyServiceFee later uses that field to choose where a
        // remainder goes.
        if (!FormatUtils.isEmptyText(product.getTotalValueText()) && product.isTapItem()) {
            serviceFeeAmount = percentOfString(product.getTotalValueText(), icmsDeduction);
        }
        item.setTotalValue(FormatUtils.formatMoneyPlain(productTotal));
        item.setOtherExpenses(FormatUtils.formatMoneyPlain(increaseAmount));
        if (product.isTapItem()) item.setServiceFee(FormatUtils.formatMoneyPlain(serviceFeeAmount));

        // carryDiscount starts as the product's own discount and then takes the sale-level share,
        // capped at what is left of the item. For example, total 20, own discount 5 and share 18
        // leave 15, so the share becomes 15 and carryDiscount becomes 20.
        BigDecimal productDiscount = productTotal;
        BigDecimal carryDiscount = FormatUtils.doubleToDecimal(product.getDiscountValue());
        BigDecimal afterProductDiscount = productDiscount.subtract(carryDiscount);
        // No share is added when the product's own discount already covers its whole total.
        if (!FormatUtils.isZeroDecimal(discountAmount) && afterProductDiscount.signum() > 0) {
            if (afterProductDiscount.subtract(discountAmount).signum() < 0) {
                discountAmount = afterProductDiscount;
            }
            carryDiscount = carryDiscount.add(discountAmount);
        }
        if (!FormatUtils.isZeroDecimal(carryDiscount)) {
            item.setDiscount(FormatUtils.formatMoneyPlain(carryDiscount));
            // netAmount sums the rounded discounts placed on items; applyDiscount compares it with
            // the sale discount to decide how much is still to be placed.
            netAmount = netAmount.add(carryDiscount.setScale(2, RoundingMode.HALF_UP));
        }
        // The tax base is the total plus the increase and service-fee shares; the discount is
        // subtracted only when isSplitItems is false.
        BigDecimal productBase = productTotal.add(increaseAmount).add(serviceFeeAmount);
        if (!settings.isSplitItems()) {
            productBase = productBase.subtract(carryDiscount);
        }

        // Every item carries a discount field, 0.00 when none applies, so later steps always find
        // a value to parse.
        if (item.getDiscount() == null) item.setDiscount(FormatUtils.formatMoneyPlain(BigDecimal.ZERO));
        if (product.getUnit() != null) item.setTradeUnit(product.getUnit());
        if (product.getAmount() != null) item.setTradeQuantity(FormatUtils.formatTextDecimal(product.getAmount(), 4));
        if (product.getUnitaryValue() != null) item.setTradeUnitValue(FormatUtils.formatTextDecimal(product.getUnitaryValue(), 10));
        // Marks the item value as counted in the invoice total.
        item.setIndTot(YesNoFlag.SIM);

        Combustivel combustivel = null;
        // A fuel group is attached only when buildFuel finds the ANP code, the ANP description and
        // the consumption state all set.
        if ((combustivel = buildFuel(product.getProductTax())) != null) {
            item.setCombustivel(combustivel);
        }
        // First tax pass, driven by the product's tax rules; emit may redo it through buildTaxes
        // using the item's adjusted values.
        item.setTax(buildTaxGroupFromItem(product, productBase));

        // The running totals take each value rounded to 2 decimals, half up, so they match the sum
        // of the rounded item values.
        grossAmount = grossAmount.add(productTotal.setScale(2, RoundingMode.HALF_UP));
        totalIncrease = totalIncrease.add(increaseAmount.setScale(2, RoundingMode.HALF_UP));
        totalServiceFee = totalServiceFee.add(serviceFeeAmount.setScale(2, RoundingMode.HALF_UP));

        // Items whose tax settings carry no IBPT rates get no approximate-tax total.
        if (product.getProductTax().getIbpt() == null) return item;
        TaxRates ibpt;
        if ((ibpt = product.getProductTax().getIbpt()) == null) return item;
        // accumulateTaxes receives the item total, the full item discount and the increase and fee
        // shares; a null total counts as zero.
        item.getTax().setTotalTaxes(accumulateTaxes(ibpt, new BigDecimal(product.getTotalValueText() == null ? "0" : product.getTotalValueText()), carryDiscount, increaseAmount, serviceFeeAmount));
        return item;
    }

    /**
     * Returns null unless all three ANP fields are non-empty; the consumption state is converted
     * through StateCode.fromCode.
     */
    public Combustivel buildFuel(ProductTax productTax) {
        if (FormatUtils.isEmptyText(productTax.getCodeProductAnp()) || FormatUtils.isEmptyText(productTax.getDescriptionAnp()) || FormatUtils.isEmptyText(productTax.getUfCons())) {
            return null;
        }
        Combustivel combustivel = new Combustivel();
        combustivel.setCodigoProdutoAnp(stripTags(productTax.getCodeProductAnp()));
        combustivel.setDescricaoAnp(stripTags(productTax.getDescriptionAnp()));
        if (!FormatUtils.isEmptyText(productTax.getUfCons())) {
            combustivel.setUfConsumo(StateCode.fromCode(productTax.getUfCons()));
        }
        return combustivel;
    }

    /**
     * Reconciles the sale's increase text with the sum already spread by buildProductItem. Returns
     * false when there is no increase text, nothing is missing or there are no items.
     */
    private boolean applyIncrease(List<ItemDetail> items) throws Exception {
        if (saleInvoice.getIncreaseText() == null) {
            return false;
        }
        BigDecimal missing = new BigDecimal(saleInvoice.getIncreaseText()).subtract(totalIncrease);
        if (missing.signum() == 0 || items.isEmpty()) {
            return false;
        }
        // A positive remainder goes entirely to the first item in the list, added to any expenses
        // that item already has.
        if (missing.signum() > 0) {
            items.get(0).setOtherExpenses(FormatUtils.formatMoneyPlain(items.get(0).getOtherExpenses() == null ? missing : new BigDecimal(items.get(0).getOtherExpenses()).add(missing)));
            return true;
        }
        // A negative remainder is taken in list order from items with positive expenses, zeroing
        // each until one can absorb the rest. For example, -0.03 over items holding 0.02 and 0.05
        // zeroes the first, leaves -0.01, and sets the second to 0.04.
        for (ItemDetail item : items) {
            BigDecimal itemIncrease = item.getOtherExpenses() == null ? BigDecimal.ZERO : new BigDecimal(item.getOtherExpenses());
            if (itemIncrease.signum() < 1) {
                continue;
            }
            if (itemIncrease.add(missing).signum() >= 0) {
                item.setOtherExpenses(FormatUtils.formatMoneyPlain(itemIncrease.add(missing)));
                break;
            }
            missing = missing.add(itemIncrease).setScale(2, RoundingMode.HALF_UP);
            item.setOtherExpenses(FormatUtils.formatMoneyPlain(BigDecimal.ZERO));
        }
        // Returns true for a negative remainder even when no item had expenses to reduce.
        return true;
    }

    /**
     * Performs the same reconciliation as applyIncrease, for the service fee. It is skipped
     * entirely when shouldUseDeduction is set, because emit then turns the fee into tip items.
     */
    private boolean applyServiceFee(List<ItemDetail> items) throws Exception {
        if (saleInvoice.getServiceFeeText() == null || this.shouldUseDeduction()) {
            return false;
        }
        BigDecimal missing = new BigDecimal(saleInvoice.getServiceFeeText()).subtract(totalServiceFee);
        if (missing.signum() == 0 || items.isEmpty()) {
            return false;
        }
        if (missing.signum() > 0) {
            // A positive remainder goes to the first item that already has a service-fee field,
            // which only tap items get; if there is none, it goes to the first item.
            int index = 0;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getServiceFee() != null) {
                    index = i;
                    break;
                }
            }
            items.get(index).setServiceFee(FormatUtils.formatMoneyPlain(items.get(index).getServiceFee() == null ? missing : new BigDecimal(items.get(index).getServiceFee()).add(missing)));
            return true;
        }
        // A negative remainder is absorbed item by item, exactly as in applyIncrease.
        for (ItemDetail item : items) {
            BigDecimal itemServiceFee = item.getServiceFee() == null ? BigDecimal.ZERO : new BigDecimal(item.getServiceFee());
            if (itemServiceFee.signum() < 1) {
                continue;
            }
            if (itemServiceFee.add(missing).signum() >= 0) {
                item.setServiceFee(FormatUtils.formatMoneyPlain(itemServiceFee.add(missing)));
                break;
            }
            missing = missing.add(itemServiceFee).setScale(2, RoundingMode.HALF_UP);
            item.setServiceFee(FormatUtils.formatMoneyPlain(BigDecimal.ZERO));
        }
        return true;
    }

    /**
     * Places the part of the sale discount not yet on items (sale discount minus netAmount) item
     * by item, in list order, until that remainder is zero. Returns false when the sale has no
     * discount.
     */
    private boolean applyDiscount(List<ItemDetail> items) throws Exception {
        boolean applied = false;
        BigDecimal saleDiscount = FormatUtils.parseDecimalOrZero(saleInvoice.getDiscountText());
        if (FormatUtils.isZeroDecimal(saleDiscount)) {
            return applied;
        }
        for (ItemDetail item : items) {
            // The remainder is recomputed for each item from netAmount, which the previous step
            // increased by whatever it placed.
            BigDecimal missing = saleDiscount.subtract(netAmount);
            if (FormatUtils.isZeroDecimal(missing)) {
                return applied;
            }
            BigDecimal itemTotal = FormatUtils.parseDecimalOrZero(item.getTotalValue());
            FormatUtils.parseDecimalOrZero(item.getOtherExpenses());
            BigDecimal itemDiscount = FormatUtils.parseDecimalOrZero(item.getDiscount());
            FormatUtils.parseDecimalOrZero(item.getServiceFee());
            BigDecimal afterDiscount = itemTotal.subtract(itemDiscount);
            // The placed amount is capped at what is left of the item: total 5, discount 4 and
            // remainder 3 place only 1, bringing the discount to 5.
            if (afterDiscount.subtract(missing).signum() < 0) {
                missing = afterDiscount;
            }
            // A negative remainder can lower an item's discount only as far as zero.
            if (itemDiscount.add(missing).signum() < 0) {
                missing = itemDiscount.negate();
            }
            item.setDiscount(FormatUtils.formatMoneyPlain(itemDiscount.add(missing)));
            netAmount = netAmount.add(missing);
            applied = true;
        }
        return applied;
    }

    /**
     * Builds a regular-regime ICMS group and adds its values into the running totals; it serves
     * both the first pass from tax rules and the rebuild from an existing item. valorTotal is used
     * only for the exempted value of CSTs 40 and 41; every other value uses baseCalculo.
     */
    private Icms buildIcmsTaxGroup(String cbenef, String cst, String origin, String modBc, String reduction, String fcp, String exemptionReason, String aliquota, Double defaultStateRate, String valorTotal, BigDecimal baseCalculo) throws Exception {
        Icms icms = new Icms(cst);
        if (origin != null) {
            icms.setOrigem(GoodsOrigin.fromCode(origin));
        }
        if (modBc != null) {
            icms.setModBc(IcmsBasisMethod.fromCode(modBc));
        }
        BigDecimal reduc = null;
        // The base reduction applies only to CSTs 20 and 90, and only when a reduction is set; for
        // any other CST the reduced base equals baseCalculo.
        if (Arrays.asList("20", "90").contains(cst) && reduction != null) {
            reduc = new BigDecimal(reduction);
            icms.setPercentualReducao(FormatUtils.formatMoneyPlain(reduc));
        }
        BigDecimal icmsBaseOrigin = new BigDecimal(valorTotal);
        BigDecimal icmsBase = baseCalculo;
        if (reduc != null) {
            icmsBase = baseCalculo.subtract(this.applyPercent(baseCalculo, reduc)).setScale(2, RoundingMode.HALF_UP);
        }
        // The base field is written only for CSTs 00, 20 and 90.
        if (Arrays.asList("00", "20", "90").contains(cst)) {
            icms.setValorBc(FormatUtils.formatMoneyPlain(icmsBase));
        }
        // With no rate, the ICMS value is computed at zero.
        BigDecimal porcIcms = BigDecimal.ZERO;
        if (aliquota != null) {
            porcIcms = new BigDecimal(aliquota);
            icms.setAliquota(FormatUtils.formatMoneyPlain(porcIcms));
        }
        BigDecimal valorIcms = this.applyPercent(icmsBase, porcIcms).setScale(2, RoundingMode.HALF_UP);
        icms.setValorIcms(FormatUtils.formatMoneyPlain(valorIcms));
        // The exempted value is set only when the item has a cBenef, the CST is 20, 40, 41 or 90,
        // and an exemption reason is present.
        if (cbenef != null && !cbenef.isEmpty() && Arrays.asList("20", "40", "41", "90").contains(cst) && exemptionReason != null && !exemptionReason.isEmpty()) {
            icms.setMotivoDesoneracao(ExemptionReason.fromCode(exemptionReason));
            BigDecimal valorDesonerado;
            // For CSTs 20 and 90 it is the tax lost to the reduction: tax on the full base minus
            // tax on the reduced base, each rounded to 2 decimals before the subtraction.
            if (Arrays.asList("20", "90").contains(cst)) {
                valorDesonerado = this.applyPercent(baseCalculo, porcIcms).setScale(2, RoundingMode.HALF_UP).subtract(this.applyPercent(icmsBase, porcIcms).setScale(2, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);
            } else {
                // For CSTs 40 and 41 it is the default state rate applied to the item total;
                // without that rate the emission stops.
                if (defaultStateRate == null) {
                    throw new SatException("Necessário informar porcentagem de icms padrão para UF.");
                }
                valorDesonerado = this.applyPercent(icmsBaseOrigin, new BigDecimal(defaultStateRate.doubleValue())).setScale(2, RoundingMode.HALF_UP);
            }
            totalIcmsExempt = totalIcmsExempt.add(valorDesonerado);
            icms.setValorDesonerado(valorDesonerado.toString());
        }
        // Only CSTs 00, 20, 40, 41 and 90 feed the ICMS total; the base total takes 00, 20 and 90
        // only, and FCP is counted only for a positive percentage.
        if (Arrays.asList("00", "20", "40", "41", "90").contains(cst)) {
            if (Arrays.asList("00", "20", "90").contains(cst)) {
                baseAmount = baseAmount.add(icmsBase.setScale(2, RoundingMode.HALF_UP));
            }
            totalIcms = totalIcms.add(valorIcms.setScale(2, RoundingMode.HALF_UP));
            if (fcp != null && !fcp.isEmpty()) {
                BigDecimal fcpd = new BigDecimal(fcp);
                if (fcpd.signum() > 0) {
                    icms.setPercentualFcp(FormatUtils.formatMoneyPlain(fcpd));
                    totalFcp = totalFcp.add(icms.calcularFcp().setScale(2, RoundingMode.HALF_UP));
                }
            }
        }
        return icms;
    }

    /**
     * Rebuild path: reads the CST, origin, base method, reduction, FCP, reason and rate back from
     * the ICMS group already on the item, so the choices made in the first pass are kept and only
     * the base changes. The default state rate still comes from the product's tax settings.
     */
    private Icms buildIcmsFromItem(Product product, ItemDetail item, BigDecimal baseCalculo) throws Exception {
        Icms icms = item.getTax().getIcms();
        return buildIcmsTaxGroup(
                item.getCbenef(),
                icms.getCst(),
                icms.getOrigem() == null ? null : icms.getOrigem().getCode(),
                icms.getModBc() == null ? null : icms.getModBc().getCode(),
                icms.getPercentualReducao(),
                icms.getPercentualFcp(),
                icms.getMotivoDesoneracao() == null ? null : icms.getMotivoDesoneracao().getCode(),
                icms.getAliquota(),
                product.getProductTax().getIcmsGroup() == null ? null : product.getProductTax().getIcmsGroup().getPercentIcmsUf(),
                item.getTotalValue(),
                baseCalculo
        );
    }

    /**
     * First-pass path: takes every ICMS input from the product's tax settings and tributary group;
     * the caller guarantees that getIcmsGroup() is not null. Double values are passed as
     * String.valueOf text.
     */
    private Icms buildIcmsFromTaxRules(Product product, TributaryGroup tributaryGroup, BcDeterminationGroup bcDetermination, BigDecimal baseCalculo) throws Exception {
        Double percentReductionBc = bcDetermination == null ? null : bcDetermination.getPercentReducaoBc();
        Double percentFcp = product.getProductTax().getPercentFcp();
        Double icmsRate = product.getProductTax().getIcmsGroup().getPercentIcms();
        return buildIcmsTaxGroup(
                product.getProductTax().getCbenef(),
                tributaryGroup.getCode(),
                product.getProductTax().getIcmsOrigin(),
                bcDetermination == null ? null : bcDetermination.getBcModality().getCode(),
                percentReductionBc == null ? null : String.valueOf(percentReductionBc),
                percentFcp == null ? null : String.valueOf(percentFcp),
                product.getProductTax().getIcmsGroup().getIcmsExemptionReason(),
                icmsRate == null ? null : String.valueOf(icmsRate),
                product.getProductTax().getIcmsGroup().getPercentIcmsUf(),
                product.getTotalValueText(),
                baseCalculo
        );
    }

    /**
     * Rebuild path for the Simples Nacional form: reuses the CST, origin, base method, rate and
     * reduction stored on the item's group.
     */
    private IcmsSn buildIcmsStFromItem(Product product, ItemDetail item, BigDecimal baseCalculo) throws Exception {
        return buildIcmsStGroup(
                item.getTax().getIcmsSimples().getCst(),
                item.getTax().getIcmsSimples().getOrigin() == null ? null : item.getTax().getIcmsSimples().getOrigin().getCode(),
                item.getTax().getIcmsSimples().getModBc() == null ? null : item.getTax().getIcmsSimples().getModBc().getCode(),
                item.getTax().getIcmsSimples().getIcmsRate(),
                item.getTax().getIcmsSimples().getBcReduction(),
                baseCalculo
        );
    }

    /**
     * First-pass path for the Simples Nacional form, from the tributary group and the
     * base-determination settings; a missing base-determination group leaves the base method and
     * reduction null.
     */
    private IcmsSn buildIcmsStFromTaxRules(Product product, TributaryGroup tributaryGroup, BcDeterminationGroup bcDetermination, BigDecimal baseCalculo) throws Exception {
        return buildIcmsStGroup(
                tributaryGroup.getCode(),
                product.getProductTax().getIcmsOrigin(),
                bcDetermination != null && bcDetermination.getBcModality() != null ? bcDetermination.getBcModality().getCode() : null,
                product.getProductTax().getIcmsGroup().getPercentIcms() == null ? null : product.getProductTax().getIcmsGroup().getPercentIcms().toString(),
                bcDetermination != null && bcDetermination.getPercentReducaoBc() != null ? bcDetermination.getPercentReducaoBc().toString() : null,
                baseCalculo
        );
    }

    /**
     * Callers pass the ICMS rate fourth and the base reduction fifth; the method stores
     * percentStBcRed as the rate and percentIcmsStRedText as the reduction. A null CST yields no
     * group.
     */
    private IcmsSn buildIcmsStGroup(String cst, String origin, String modBcSt, String percentStBcRed, String percentIcmsStRedText, BigDecimal baseCalculo) throws Exception {
        if (cst == null) {
            return null;
        }
        IcmsSn result = new IcmsSn(cst);
        if (origin != null)
            result.setOrigin(GoodsOrigin.fromCode(origin));
        if (modBcSt != null)
            result.setModBc(IcmsBasisMethod.fromCode(modBcSt));
        // Only CST 900 gets a reduction, rate, base and value, and only CST 900 adds into the base
        // and ICMS totals; other CSTs carry just the CST, origin and base method.
        if (!cst.equals("900")) {
            return result;
        }
        if (percentIcmsStRedText != null)
            result.setBcReduction(FormatUtils.formatTextMoney(percentIcmsStRedText));
        if (percentStBcRed != null)
            result.setIcmsRate(FormatUtils.formatTextMoney(percentStBcRed));
        baseAmount = baseAmount.add(result.calculateBase(baseCalculo.setScale(2, RoundingMode.HALF_UP)));
        totalIcms = totalIcms.add(result.calculateIcmsValue().setScale(2, RoundingMode.HALF_UP));
        return result;
    }

    /**
     * Builds the PIS group on a base already reduced by the item's ICMS. Returns null when the
     * product has no PIS/COFINS group, no PIS entry or no CST, which leaves the item without PIS.
     */
    private PisGroup buildPis(Product product, BigDecimal baseCalculo) throws Exception {
        if (product.getProductTax().getPisCofinsGroup() == null) {
            return null;
        }
        if (product.getProductTax().getPisCofinsGroup().getPis() == null) {
            return null;
        }
        core.d.c.h.piscofins.PisGroup code = product.getProductTax().getPisCofinsGroup().getPis();
        if (code.getCst() == null) {
            return null;
        }
        PisGroup result = new PisGroup(PisCst.fromCode(code.getCst()));
        if (product.getProductTax().getPisCofinsGroup() != null) {
            if (product.getProductTax().getPisCofinsGroup().getPercentPis() != null) {
                result.setPPIS(FormatUtils.formatDoubleScale(product.getProductTax().getPisCofinsGroup().getPercentPis(), 4));
            }
        }
        result.setVBC(FormatUtils.formatMoneyPlain(baseCalculo));
        BigDecimal vpis = BigDecimal.ZERO;
        // CSTs 04 to 09 carry a zero value; CST 03 also gets the quantity and the per-unit rate;
        // for every CST other than 04 to 09 the value comes from PisGroup.calculateVPis.
        if (!(Arrays.asList("04", "05", "06", "07", "08", "09").contains(code.getCst()))) {
            if (code.getCst().equals("03")) {
                result.setQBCProd(product.getAmount());
                if (product.getProductTax().getPisCofinsGroup() != null) {
                    if (product.getProductTax().getPisCofinsGroup().getPercentPis() != null) {
                        result.setVAliqProd(FormatUtils.formatDoubleScale(product.getProductTax().getPisCofinsGroup().getPercentPis(), 4));
                    }
                }
            }
            vpis = result.calculateVPis();
        }
        result.setVPIS(FormatUtils.formatMoneyPlain(vpis));
        // The total takes the value rounded to 2 decimals, half up.
        pisAmount = pisAmount.add(vpis.setScale(2, RoundingMode.HALF_UP));
        return result;
    }

    /**
     * Mirrors buildPis for COFINS, with the same null cases and CST rules; the value comes from
     * Cofins.calcular.
     */
    private Cofins buildCofins(Product product, BigDecimal baseCalculo) throws Exception {
        if (product.getProductTax().getPisCofinsGroup() == null) {
            return null;
        }
        if (product.getProductTax().getPisCofinsGroup().getCofins() == null) {
            return null;
        }
        CofinsGroup code = product.getProductTax().getPisCofinsGroup().getCofins();
        if (code.getCst() == null) {
            return null;
        }
        Cofins result = new Cofins(PisCst.fromCode(code.getCst()));
        if (product.getProductTax().getPisCofinsGroup() != null) {
            if (product.getProductTax().getPisCofinsGroup().getPercentCofins() != null) {
                result.setAliquota(FormatUtils.formatDoubleScale(product.getProductTax().getPisCofinsGroup().getPercentCofins(), 4));
            }
        }
        result.setBaseCalculo(FormatUtils.formatMoneyPlain(baseCalculo));
        BigDecimal vcofins = BigDecimal.ZERO;
        if (!(Arrays.asList("04", "05", "06", "07", "08", "09").contains(code.getCst()))) {
            if (code.getCst().equals("03")) {
                result.setQuantidade(product.getAmount());
                if (product.getProductTax().getPisCofinsGroup() != null) {
                    if (product.getProductTax().getPisCofinsGroup().getPercentCofins() != null) {
                        result.setAliquotaQuantidade(FormatUtils.formatDoubleScale(product.getProductTax().getPisCofinsGroup().getPercentCofins(), 4));
                    }
                }
            }
            vcofins = result.calcular();
        }
        result.setValor(FormatUtils.formatMoneyPlain(vcofins));
        cofinsAmount = cofinsAmount.add(vcofins.setScale(2, RoundingMode.HALF_UP));
        return result;
    }

    /**
     * Builds the IBS/CBS group when the product has an IBS/CBS classification, and returns null
     * otherwise. It reads the ICMS, PIS and COFINS values already on taxGroup, so callers must set
     * those first.
     */
    private IbsCbsTrib buildIbsCbs(Product product, TaxGroup taxGroup, BigDecimal baseCalculo) throws Exception {
        TaxClassification ibsCbs = product.getProductTax().getIbsCbs();
        if (FormatUtils.isNull(ibsCbs)) {
            return null;
        }
        BigDecimal vCofins = BigDecimal.ZERO;
        if (!FormatUtils.isNull(taxGroup.getCofins())) {
            vCofins = FormatUtils.parseDecimalOrZero(taxGroup.getCofins().getValor());
        }
        BigDecimal vPis = BigDecimal.ZERO;
        if (!FormatUtils.isNull(taxGroup.getPis())) {
            vPis = FormatUtils.parseDecimalOrZero(taxGroup.getPis().getVPIS());
        }
        BigDecimal vIcms = BigDecimal.ZERO;
        if (!FormatUtils.isNull(taxGroup.getIcms())) {
            vIcms = FormatUtils.parseDecimalOrZero(taxGroup.getIcms().getValorIcms());
        }
        BigDecimal vIcmsSn = BigDecimal.ZERO;
        if (!FormatUtils.isNull(taxGroup.getIcmsSimples())) {
            vIcmsSn = FormatUtils.parseDecimalOrZero(taxGroup.getIcmsSimples().getIcms());
        }
        // IBS/CBS base excludes the ICMS, PIS and COFINS values
        BigDecimal discBase = baseCalculo.subtract(vCofins).subtract(vIcmsSn).subtract(vIcms).subtract(vPis);
        // The CST and classification code are copied directly from the product's classification.
        IbsCbsTrib result = new IbsCbsTrib(ibsCbs.getCst());
        result.setCodigoClassTrib(ibsCbs.getClassTrib());
        result.setGrupoIbsCbs(new GrupoIbsCbs());
        GrupoIbsCbs group = result.getGrupoIbsCbs();
        totalIbsCbsBase = totalIbsCbsBase.add(discBase.setScale(2, RoundingMode.HALF_UP));
        group.setBaseCalculo(FormatUtils.formatMoneyPlain(discBase));

        group.setIbsUf(new IbsCbsDetalhe());
        // A blank or missing rate counts as zero. When a reduction is set, the effective rate is
        // the rate minus percentOf(rate, reduction) at 4 decimals, and the value is computed at
        // that effective rate.
        BigDecimal ibsUfRate = FormatUtils.parseDecimalOrZero(ibsCbs.getIbsUf());
        group.getIbsUf().setAliquota(FormatUtils.formatDecimal(ibsUfRate, 4));
        if (!FormatUtils.isEmptyText(ibsCbs.getRedIbs()) && !FormatUtils.isBlankText(ibsCbs.getRedIbs())) {
            BigDecimal percentRedIbs = FormatUtils.parseDecimalOrZero(ibsCbs.getRedIbs());
            BigDecimal effectiveRate = ibsUfRate.subtract(FormatUtils.percentOf(ibsUfRate, percentRedIbs)).setScale(4, RoundingMode.HALF_UP);
            group.getIbsUf().setReducao(new Reducao());
            group.getIbsUf().getReducao().setAliquotaReduzida(FormatUtils.formatDecimal(percentRedIbs, 4));
            group.getIbsUf().getReducao().setAliquotaEfetiva(FormatUtils.formatDecimal(effectiveRate, 4));
            ibsUfRate = effectiveRate;
        }
        BigDecimal valorIbsUf = FormatUtils.roundMoney(FormatUtils.percentOf(discBase, ibsUfRate));
        group.getIbsUf().setValor(FormatUtils.formatMoneyPlain(valorIbsUf));
        totalIbsUf = totalIbsUf.add(valorIbsUf);

        group.setIbsMun(new IbsCbsDetalhe());
        BigDecimal ibsMunRate = FormatUtils.parseDecimalOrZero(ibsCbs.getIbsMun());
        group.getIbsMun().setAliquota(FormatUtils.formatDecimal(ibsMunRate, 4));
        // The municipal part uses the same IBS reduction as the state part.
        if (!FormatUtils.isEmptyText(ibsCbs.getRedIbs()) && !FormatUtils.isBlankText(ibsCbs.getRedIbs())) {
            BigDecimal percentRedIbs = FormatUtils.parseDecimalOrZero(ibsCbs.getRedIbs());
            BigDecimal effectiveRate = ibsMunRate.subtract(FormatUtils.percentOf(ibsMunRate, percentRedIbs)).setScale(4, RoundingMode.HALF_UP);
            group.getIbsMun().setReducao(new Reducao());
            group.getIbsMun().getReducao().setAliquotaReduzida(FormatUtils.formatDecimal(percentRedIbs, 4));
            group.getIbsMun().getReducao().setAliquotaEfetiva(FormatUtils.formatDecimal(effectiveRate, 4));
            ibsMunRate = effectiveRate;
        }
        BigDecimal valorIbsMun = FormatUtils.roundMoney(FormatUtils.percentOf(discBase, ibsMunRate));
        group.getIbsMun().setValor(FormatUtils.formatMoneyPlain(valorIbsMun));
        totalIbsMun = totalIbsMun.add(valorIbsMun);

        // The IBS value, and its contribution to the total, is the sum of the state and municipal
        // values.
        BigDecimal valorIbs = valorIbsMun.add(valorIbsUf);
        group.setValorIbs(FormatUtils.formatMoneyPlain(valorIbs));
        totalIbs = totalIbs.add(valorIbs);

        group.setCbs(new IbsCbsDetalhe());
        BigDecimal cbsRate = FormatUtils.parseDecimalOrZero(ibsCbs.getCbs());
        group.getCbs().setAliquota(FormatUtils.formatMoneyPlain(cbsRate));
        if (!FormatUtils.isEmptyText(ibsCbs.getRedCbs()) && !FormatUtils.isBlankText(ibsCbs.getRedCbs())) {
            BigDecimal percentRedCbs = FormatUtils.parseDecimalOrZero(ibsCbs.getRedCbs());
            BigDecimal effectiveRate = cbsRate.subtract(FormatUtils.percentOf(cbsRate, percentRedCbs)).setScale(4, RoundingMode.HALF_UP);
            group.getCbs().setReducao(new Reducao());
            group.getCbs().getReducao().setAliquotaReduzida(FormatUtils.formatDecimal(percentRedCbs, 4));
            group.getCbs().getReducao().setAliquotaEfetiva(FormatUtils.formatDecimal(effectiveRate, 4));
            cbsRate = effectiveRate;
        }
        // Unlike the IBS parts, the CBS value goes through no roundMoney; only its contribution to
        // the total is rounded to 2 decimals, half up.
        BigDecimal valorCbs = FormatUtils.percentOf(discBase, cbsRate);
        totalCbs = totalCbs.add(valorCbs.setScale(2, RoundingMode.HALF_UP));
        group.getCbs().setValor(FormatUtils.formatMoneyPlain(valorCbs));
        return result;
    }

    /**
     * Rebuild pass for an existing item: recomputes the base from the item's final values and
     * replaces the ICMS, PIS, COFINS and IBS/CBS groups in the item's TaxGroup, adding each into
     * the totals that emit has just cleared.
     */
    private TaxGroup buildTaxes(Product product, ItemDetail item) throws Exception {
        // Base = total − discount (unless items are split) + other expenses + service fee. For
        // example, total 50, discount 5, expenses 2 and fee 3 give 50 with splitting off and 55
        // with it on.
        BigDecimal baseCalculo = new BigDecimal(item.getTotalValue());
        if (item.getDiscount() != null && !settings.isSplitItems()) {
            baseCalculo = baseCalculo.subtract(new BigDecimal(item.getDiscount()));
        }
        if (item.getOtherExpenses() != null) {
            baseCalculo = baseCalculo.add(new BigDecimal(item.getOtherExpenses()));
        }
        if (item.getServiceFee() != null) {
            baseCalculo = baseCalculo.add(new BigDecimal(item.getServiceFee()));
        }
        TaxGroup taxGroup = item.getTax();
        // The form chosen in the first pass is kept: the regular ICMS group is rebuilt if the item
        // has one, otherwise the Simples group if it has that, and neither if it has none.
        if (taxGroup.getIcms() != null) {
            taxGroup.setIcms(buildIcmsFromItem(product, item, baseCalculo));
        } else if (taxGroup.getIcmsSimples() != null) {
            taxGroup.setIcmsSimples(buildIcmsStFromItem(product, item, baseCalculo));
        }
        BigDecimal vIcms = BigDecimal.ZERO;
        if (!FormatUtils.isNull(taxGroup.getIcms())) {
            vIcms = FormatUtils.parseDecimalOrZero(taxGroup.getIcms().getValorIcms());
        } else if (!FormatUtils.isNull(taxGroup.getIcmsSimples())) {
            vIcms = FormatUtils.parseDecimalOrZero(taxGroup.getIcmsSimples().getIcms());
        }
        // PIS and COFINS use the base minus the item's ICMS value, while IBS/CBS gets the full
        // base and subtracts those taxes itself.
        BigDecimal discBaseCalculo = baseCalculo.subtract(vIcms);
        taxGroup.setPis(buildPis(product, discBaseCalculo));
        taxGroup.setCofins(buildCofins(product, discBaseCalculo));
        item.getTax().setImportTax(buildIbsCbs(product, item.getTax(), baseCalculo));
        return item.getTax();
    }

    /**
     * First tax pass from the product's settings. Returns an empty TaxGroup when there is no ICMS
     * group or tributary group, in which case the item also gets no PIS, COFINS or IBS/CBS.
     */
    private TaxGroup buildTaxGroupFromItem(Product product, BigDecimal baseCalculo) throws Exception {
        TaxGroup result = new TaxGroup();
        if (product.getProductTax().getIcmsGroup() == null) {
            return result;
        }
        TributaryGroup tributaryGroup;
        if ((tributaryGroup = product.getProductTax().getIcmsGroup().getTributaryGroup()) == null) {
            return result;
        }
        BcDeterminationGroup bcDetermination = product.getProductTax().getIcmsGroup().getBcDeterminationGroup();
        // Picks the ICMS form from the regime code and the group's Simples Nacional flag. A
        // Simples group under any regime other than 3 gets the Simples form; a non-Simples group
        // under regime 3 or 2 gets the regular form. Any other mix, such as regime 1 with a
        // non-Simples group, throws. With no regime set, no ICMS group is built.
        if (settings.getRegimeTributario() != null) {
            if ((!settings.getRegimeTributario().equals("3")) && tributaryGroup.getSimplesNacional()) {
                result.setIcmsSimples(buildIcmsStFromTaxRules(product, tributaryGroup, bcDetermination, baseCalculo));
            } else if (settings.getRegimeTributario().equals("3") && !tributaryGroup.getSimplesNacional()) {
                result.setIcms(buildIcmsFromTaxRules(product, tributaryGroup, bcDetermination, baseCalculo));
            } else if (settings.getRegimeTributario().equals("2")) {
                if (tributaryGroup.getSimplesNacional()) {
                    result.setIcmsSimples(buildIcmsStFromTaxRules(product, tributaryGroup, bcDetermination, baseCalculo));
                } else {
                    result.setIcms(buildIcmsFromTaxRules(product, tributaryGroup, bcDetermination, baseCalculo));
                }
            } else {
                throw new SatException("Configurações de ICMS inválidas para o regime tributário.");
            }
        }
        BigDecimal vIcms = BigDecimal.ZERO;
        if (!FormatUtils.isNull(result.getIcms())) {
            vIcms = FormatUtils.parseDecimalOrZero(result.getIcms().getValorIcms());
        } else if (!FormatUtils.isNull(result.getIcmsSimples())) {
            vIcms = FormatUtils.parseDecimalOrZero(result.getIcmsSimples().getIcms());
        }
        BigDecimal discBaseCalculo = baseCalculo.subtract(vIcms);
        result.setPis(buildPis(product, discBaseCalculo));
        result.setCofins(buildCofins(product, discBaseCalculo));
        // IBS/CBS is built last so that it can subtract the ICMS, PIS and COFINS just set on
        // result.
        result.setImportTax(buildIbsCbs(product, result, baseCalculo));
        return result;
    }

    /**
     * Writes the invoice totals. Product, base, ICMS, FCP, PIS, COFINS and exempted ICMS come from
     * the running totals, and the approximate tax from totalTax. Discount, invoice total, other
     * expenses and service fee come from the sale's own text fields, not from item sums. Fields
     * this builder does not compute are written as 0.00.
     */
    private Total buildTotals(Map<Product, ItemDetail> productMap) throws Exception {
        Total total = new Total();
        IcmsTotal icmsTotal = new IcmsTotal();
        icmsTotal.setProd(FormatUtils.formatMoneyPlain(grossAmount));
        icmsTotal.setBc(FormatUtils.formatMoneyPlain(baseAmount));
        icmsTotal.setIcms(FormatUtils.formatMoneyPlain(totalIcms));
        icmsTotal.setFcp(FormatUtils.formatMoneyPlain(totalFcp));
        icmsTotal.setPis(FormatUtils.formatMoneyPlain(pisAmount));
        icmsTotal.setCofins(FormatUtils.formatMoneyPlain(cofinsAmount));
        icmsTotal.setIcmsDeson(FormatUtils.formatMoneyPlain(totalIcmsExempt));
        icmsTotal.setIpi("0.00");
        icmsTotal.setFreight("0.00");
        icmsTotal.setInsurance("0.00");
        icmsTotal.setStBase("0.00");
        icmsTotal.setStValue("0.00");
        icmsTotal.setIi("0.00");
        saleInvoice.getDiscountText();
        // A null discount text becomes 0.00.
        icmsTotal.setDiscount(saleInvoice.getDiscountText() == null ? "0.00" : FormatUtils.formatTextMoney(saleInvoice.getDiscountText()));
        if (saleInvoice.getTotalValueText() != null) {
            icmsTotal.setInvoiceTotal(FormatUtils.formatTextMoney(saleInvoice.getTotalValueText()));
        }
        icmsTotal.setOtherExpenses(FormatUtils.formatTextMoney(saleInvoice.getIncreaseText() == null ? "0" : saleInvoice.getIncreaseText()));
        icmsTotal.setServiceFee(FormatUtils.formatTextMoney(saleInvoice.getServiceFeeText() == null ? "0" : saleInvoice.getServiceFeeText()));
        icmsTotal.setTotalTrib(FormatUtils.formatMoneyPlain(totalTax));
        total.setIcmsTot(icmsTotal);

        // The IBS/CBS total group is added only when at least one item has an IBS/CBS group; its
        // deferred, returned and credit fields are fixed at 0.00.
        if (productMap.values().stream().anyMatch(item -> !FormatUtils.isNull(item.getTax().getImportTax()))) {
            IbsCbsTotal ibsCbsTotal = new IbsCbsTotal();
            ibsCbsTotal.setBaseCalculo(FormatUtils.formatMoneyPlain(totalIbsCbsBase));
            ibsCbsTotal.setIbs(new GrupoIbs());
            ibsCbsTotal.getIbs().setValorIbs(FormatUtils.formatMoneyPlain(totalIbs));
            ibsCbsTotal.getIbs().setValorCredPres("0.00");
            ibsCbsTotal.getIbs().setValorCredPresCondSus("0.00");
            ibsCbsTotal.getIbs().setUf(new IbsUfMun());
            ibsCbsTotal.getIbs().getUf().setValorDiferido("0.00");
            ibsCbsTotal.getIbs().getUf().setValorDevolvido("0.00");
            ibsCbsTotal.getIbs().getUf().setValorIbs(FormatUtils.formatMoneyPlain(totalIbsUf));
            ibsCbsTotal.getIbs().setMun(new IbsUfMun());
            ibsCbsTotal.getIbs().getMun().setValorDiferido("0.00");
            ibsCbsTotal.getIbs().getMun().setValorDevolvido("0.00");
            ibsCbsTotal.getIbs().getMun().setValorIbs(FormatUtils.formatMoneyPlain(totalIbsMun));
            ibsCbsTotal.setCbs(new GrupoCbs());
            ibsCbsTotal.getCbs().setValorDiferido("0.00");
            ibsCbsTotal.getCbs().setValorDevolvido("0.00");
            ibsCbsTotal.getCbs().setValorCbs(FormatUtils.formatMoneyPlain(totalCbs));
            ibsCbsTotal.getCbs().setValorCredPres("0.00");
            ibsCbsTotal.getCbs().setValorCredPresCondSus("0.00");
            total.setIssTot(ibsCbsTotal);
        }
        return total;
    }

    /**
     * Fills the identification block for model 65 with the fixed nature "Venda", an outgoing
     * internal operation, a final consumer, normal finality and contingency emission.
     */
    private Identification buildIdentification() throws Exception {
        Identification identification = new Identification();
        if (!FormatUtils.isNullOrBlank(getCompany().getState())) {
            identification.setUf(StateCode.fromCode(getCompany().getState()));
        }
        identification.setNatureOperation("Venda");
        identification.setModel(InvoiceModel.MODELO_65);
        if (settings.getCnpj() != null) {
            identification.setAccessKeySerie(settings.getCnpj());
        }
        Serie serie;
        // The document number is one past the serie's current number, so 41 gives 42; the serie
        // itself advances only at the end of emit. With no serie, neither the serie nor the number
        // is set.
        if ((serie = currentSerie()) != null) {
            identification.setSerie(serie.getName());
            if (serie.getCurrentNumber() != null)
                identification.setDocumentNumber(String.valueOf(serie.getCurrentNumber().intValue() + 1));
        }
        // The emission, exit and contingency times are each read from the clock separately.
        identification.setEmissionDate(new Date(System.currentTimeMillis()));
        identification.setExitDate(new Date(System.currentTimeMillis()));
        identification.setOperationType(OperationDirection.SAIDA);
        identification.setDestination(DestinationScope.INTERNA);
        if (getCompany().getCityCode() != null) {
            identification.setFactGeneratorCity(getCompany().getCityCode());
        }
        identification.setEmissionType(EmissionType.CONTINGENCIA);
        identification.setContingencyDateTime(new Date(System.currentTimeMillis()));
        identification.setPrintType(DanfeFormat.DANFE_NFCE);
        if (settings.getEnvironment() != null) {
            identification.setEnvironment(Environment.fromCode(settings.getEnvironment()));
        }
        identification.setFinality(InvoiceFinality.NORMAL);
        identification.setFinalConsumer(ConsumerType.CONSUMIDOR_FINAL);
        if (settings.getPresence() != null) {
            identification.setPresence(PurchasePresence.fromCode(settings.getPresence()));
        }
        identification.setProcessVersion("2.12.19");
        // The contingency justification goes through stripTags like the other free text.
        if (settings.getContingencyJustification() != null)
            identification.setContingencyJustification(stripTags(settings.getContingencyJustification()));

        identification.setYearMonth(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(2));
        identification.setAccessKeyUf(String.valueOf(LocalDate.now().getMonthValue()));

        return identification;
    }

    /**
     * Fills the issuer from the company settings and address, setting each field only when it is
     * present.
     */
    private Issuer buildIssuerInfo() throws Exception {
        Issuer source = new Issuer();
        if (settings.getCnpj() != null) {
            source.setCnpj(settings.getCnpj());
        }
        if (settings.getName() != null) {
            source.setName(stripTags(settings.getName()));
        }
        if (settings.getTradeName() != null) {
            source.setTradeName(stripTags(settings.getTradeName()));
        }
        if (settings.getIe() != null) {
            // Only digits are kept in the state registration.
            source.setIe(settings.getIe().replaceAll("[^0-9]", ""));
        }
        if (settings.getIm() != null) {
            source.setIm(settings.getIm());
        }
        if (settings.getRegimeTributario() != null) {
            // CRT comes from the same regime code that chooses the ICMS form in
            // buildTaxGroupFromItem.
            source.setCrt(TaxRegime.fromCode(settings.getRegimeTributario()));
        }
        Address data = new Address();
        if (getCompany().getDistrict() != null) {
            data.setDistrict(stripTags(getCompany().getDistrict()));
        }
        if (getCompany().getStreet() != null) {
            data.setStreet(stripTags(getCompany().getStreet()));
        }
        if (getCompany().getCityName() != null) {
            data.setCityName(stripTags(getCompany().getCityName()));
        }
        if (getCompany().getCityCode() != null) {
            data.setCityCode(getCompany().getCityCode());
        }
        if (getCompany().getNumber() != null) {
            data.setNumber(getCompany().getNumber());
        }
        if (!FormatUtils.isEmptyText(getCompany().getState())) {
            data.setState(StateCode.fromCode(getCompany().getState()));
        }
        if (getCompany().getZip() != null) {
            data.setZip(getCompany().getZip());
        }
        if (getCompany().getComplement() != null && !getCompany().getComplement().isEmpty()) {
            // The emptiness check reads getComplement, while the text written comes from
            // getComplementText.
            data.setComplement(stripTags(getCompany().getComplementText()));
        }
        if (getCompany().getConfig().getPhone() != null) {
            data.setPhone(getCompany().getConfig().getPhone());
        }
        source.setAddress(data);
        return source;
    }

    /**
     * Returns no recipient when the sale has no customer, or when the customer has neither a CPF
     * nor a CNPJ.
     */
    private Recipient buildRecipientInfo() throws Exception {
        if (saleInvoice.getCustomer() == null) {
            return null;
        }
        if (saleInvoice.getCustomer().getCpf() == null && saleInvoice.getCustomer().getCnpj() == null) {
            return null;
        }
        Recipient destination = new Recipient();
        // In homologation the recipient name is replaced by the fixed notice.
        if (Environment.fromCode(settings.getEnvironment()).equals(Environment.HOMOLOGACAO)) {
            destination.setName("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
        } else if (saleInvoice.getCustomer().getName() != null) {
            destination.setName(stripTags(saleInvoice.getCustomer().getName()));
        }
        // CPF is used when both a CPF and a CNPJ are present.
        if (saleInvoice.getCustomer().getCpf() != null) {
            destination.setCpf(saleInvoice.getCustomer().getCpf());
        } else if (saleInvoice.getCustomer().getCnpj() != null) {
            destination.setCnpj(saleInvoice.getCustomer().getCnpj());
        }
        // The recipient is always marked as a non-contributor.
        destination.setIeIndicator(IcmsContributorType.NAO_CONTRIBUINTE);
        if (saleInvoice.getAddress() != null) {
            // An address without an IBGE code is dropped, and the recipient is returned without an
            // address.
            if (saleInvoice.getAddress().getIbgeCode() == null) {
                return destination;
            }
            Address address = new Address();
            address.setCityCode(saleInvoice.getAddress().getIbgeCode());
            if (saleInvoice.getAddress().getDistrict() != null) {
                address.setDistrict(stripTags(saleInvoice.getAddress().getDistrict()));
            }
            if (saleInvoice.getAddress().getStreet() != null) {
                address.setStreet(stripTags(saleInvoice.getAddress().getStreet()));
            }
            if (saleInvoice.getAddress().getCity() != null) {
                address.setCityName(stripTags(saleInvoice.getAddress().getCity()));
            }
            if (saleInvoice.getAddress().getNumber() != null) {
                address.setNumber(saleInvoice.getAddress().getNumber());
            }
            if (saleInvoice.getAddress().getState() != null) {
                address.setState(StateCode.fromCode(saleInvoice.getAddress().getState()));
            }
            if (saleInvoice.getAddress().getZipCode() != null) {
                address.setZip(saleInvoice.getAddress().getZipCode());
            }
            if (saleInvoice.getAddress().getComplement() != null && !saleInvoice.getAddress().getComplement().isEmpty()) {
                address.setComplement(stripTags(saleInvoice.getAddress().getComplement()));
            }
            destination.setAddress(address);
        }
        return destination;
    }

    /**
     * Lists the parties allowed to access the XML, skipping entries with no document, no type, or
     * a type that TaxIdType.fromCode returns null for after upper-casing.
     */
    private List<AuthorizedXml> buildAuthorizedXmls() {
        ArrayList<AuthorizedXml> result = new ArrayList<>();
        settings.getAuthorizedXmls().forEach(item -> {
            if (FormatUtils.isEmptyText(item.getCnpjOrCpf())) {
                return;
            }
            if (FormatUtils.isEmptyText(item.getDocumentType())) {
                return;
            }
            TaxIdType typ = TaxIdType.fromCode(item.getDocumentType().toUpperCase());
            if (FormatUtils.isNull(typ)) {
                return;
            }
            result.add(new AuthorizedXml(item.getCnpjOrCpf(), typ));
        });
        return result;
    }

    /**
     * Turns each sale payment into a payment detail; a sale with no payments yields a single cash
     * entry of 0.00.
     */
    private PaymentGroup buildPayments() throws Exception {
        PaymentGroup paymentGroup = new PaymentGroup();
        if (saleInvoice.getPayments().isEmpty()) {
            PaymentDetail data = new PaymentDetail(PaymentTerm.A_VISTA, PaymentMethod.DINHEIRO);
            data.setVPag("0.00");
            paymentGroup.getPayments().add(data);
            return paymentGroup;
        }
        for (Payment payment : saleInvoice.getPayments()) {
            // A missing type, or type 99, is rewritten on the Payment itself: 99 for
            // consumption-tap sales and 01 otherwise, with the name defaulting to "Outros".
            if (FormatUtils.isEmptyText(payment.getType()) || "99".equals(payment.getType())) {
                payment.setType(saleInvoice.isConsumptionTap() ? "99" : "01");
                if (FormatUtils.isEmptyText(payment.getPaymentMethodName())) {
                    payment.setPaymentMethodName("Outros");
                }
            }
            PaymentMethod method = PaymentMethod.fromCode(payment.getType());
            if (FormatUtils.isNull(method)) {
                throw new SatException("Código do método de pagamento inválido.");
            }
            // More than one installment marks the payment as deferred; otherwise it is immediate.
            PaymentDetail pay = new PaymentDetail(payment.getInstallments().size() > 1 ? PaymentTerm.A_PRAZO : PaymentTerm.A_VISTA, method);
            // Only these type codes get a card group.
            if (Arrays.asList("03", "04", "10", "11", "12", "13", "15", "17").contains(payment.getType())) {
                CardPayment card = new CardPayment("99");
                // The integration type starts at 2 and becomes 1 only when a card identifier is
                // present.
                String tpIntegra = "2";
                if (payment.isCardSwipe() || !FormatUtils.isEmptyText(payment.getCardIdentifier()) || !FormatUtils.isEmptyText(payment.getCardTransactionId())) {
                    // The card identifier fills the card's CNPJ field. The brand comes from the
                    // digits of the transaction id, falling back to AppConfig.DEFAULT_CARD_BRAND,
                    // and the digits of the confirmation id become the authorization code.
                    String band = payment.getCardIdentifier();
                    if (!FormatUtils.isEmptyText(band)) {
                        card.setCnpj(band);
                    }
                    String bandeira = payment.getCardTransactionId();
                    if (FormatUtils.isEmptyText(bandeira)) {
                        bandeira = AppConfig.DEFAULT_CARD_BRAND;
                    }
                    card.setTBand(FormatUtils.digitsOnly(bandeira));
                    String autorizado = payment.getCardConfirmTransactionId();
                    if (!FormatUtils.isEmptyText(autorizado)) {
                        card.setCAut(FormatUtils.digitsOnly(autorizado));
                    }
                    if (!FormatUtils.isEmptyText(band)) {
                        tpIntegra = "1";
                    }
                } else if (!FormatUtils.isEmptyText(payment.getIntegratorCnpj())) {
                    // Without a swipe or card data, the integrator's CNPJ fills the card's CNPJ
                    // field when it is present.
                    card.setCnpj(payment.getIntegratorCnpj());
                }
                card.setTpIntegra(tpIntegra);
                // The card value is taken from the sale, so every card payment in one sale gets
                // the same value.
                if (!FormatUtils.isNull(saleInvoice.getCardValue())) {
                    card.setCardValue(FormatUtils.doubleToDecimal(saleInvoice.getCardValue()));
                }
                // The payer CNPJ, payer state and receiver CNPJ are written only when all three
                // are set.
                if (!FormatUtils.isEmptyText(settings.getCnpjPag()) && !FormatUtils.isEmptyText(settings.getUfPag())
                        && !FormatUtils.isEmptyText(settings.getCnpjReceb())) {
                    pay.setCnpjPag(settings.getCnpjPag());
                    pay.setUfPag(settings.getUfPag());
                    card.setCnpjReceb(settings.getCnpjReceb());
                }
                pay.setCard(card);
            }
            pay.setVPag(FormatUtils.formatTextMoney(payment.getValue()));
            // The free-text payment name is written only for type 99.
            if (!FormatUtils.isEmptyText(payment.getPaymentMethodName()) && "99".equals(payment.getType())) {
                pay.setXPag(stripTags(payment.getPaymentMethodName()));
            }
            paymentGroup.getPayments().add(pay);
        }
        return paymentGroup;
    }

    /**
     * The informational text is the tax message followed by each enabled additional text,
     * separated by spaces, plus the DAV number when isTypeSc is set; the result is trimmed and
     * passed through stripTags.
     */
    private AdditionalInfo buildAdditionalInfo() throws Exception {
        AdditionalInfo info = new AdditionalInfo();
        StringBuilder add = buildTaxMessage();
        settings.getAdditionalInfos().forEach((item) -> {
            if (item.isEnabled()) {
                add.append(" ").append(item.getText());
            }
        });
        String change = add.toString();
        if (this.saleInvoice.isTypeSc()) change += ", DAV " + this.saleInvoice.getDavNumber();
        info.setInfCpl(stripTags(change.trim()));
        return info;
    }

    /**
     * Returns null when no source is configured; otherwise it copies whichever fields are set.
     */
    private TechResponsible buildTechResponsible() throws Exception {
        if (settings.getTechResponsibleSource() == null) {
            return null;
        }
        TechResponsible responsible = new TechResponsible();
        if (settings.getTechResponsibleSource().getCnpj() != null) {
            responsible.setCnpj(settings.getTechResponsibleSource().getCnpj());
        }
        if (settings.getTechResponsibleSource().getContact() != null) {
            responsible.setContact(settings.getTechResponsibleSource().getContact());
        }
        if (settings.getTechResponsibleSource().getEmail() != null) {
            responsible.setEmail(settings.getTechResponsibleSource().getEmail());
        }
        if (settings.getTechResponsibleSource().getPhone() != null) {
            responsible.setPhone(settings.getTechResponsibleSource().getPhone());
        }
        return responsible;
    }

    // Certificate must exist, be flagged valid and carry an expiration date that has not passed.
    public static void validateCertificate(Company fiscalSettings) throws SatException {
        Certificate certificate = fiscalSettings.getCertificate();
        if (FormatUtils.isNull(certificate) || FormatUtils.isEmptyText(certificate.getContent())) {
            throw new SatException("Certificado digital não encontrado.");
        }
        if (FormatUtils.isNull(certificate.getValid()) || !certificate.getValid()) {
            throw new SatException("Certificado digital invalido.");
        }
        // The expiration date is parsed as yyyy-MM-dd and compared with the current time.
        if (FormatUtils.isEmptyText(certificate.getExpirationDate()) || FormatUtils.parseDate(certificate.getExpirationDate(), "yyyy-MM-dd").before(new Date(System.currentTimeMillis()))) {
            throw new SatException("Certificado digital vencido.");
        }
    }

    /**
     * The offline store job is keyed by the sale key.
     */
    @Override
    public BaseJob<?> createJob() {
        return new SaleInvoiceOfflineStoreJob(saleInvoice.getKey());
    }

    /**
     * 65 matches the InvoiceModel.MODELO_65 set in the identification and on the returned invoice.
     */
    @Override
    public int getType() {
        return 65;
    }

    /**
     * Returns true without using either argument.
     */
    @Override
    public boolean process(boolean aBoolean, PrintPoint printPoint) {
        return true;
    }

    /**
     * Reports valid unconditionally; the certificate and the XML are checked during emit.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Generates the XML through the processor from the certificate, its password, the formatted
     * sale total and the seller name, then checks it. Returns null when the processor gives no
     * response, and returns a contingency invoice when there are no schema messages and the
     * processor reports valid. Otherwise it throws FiscalValidationException with the errors
     * attached to the response.
     */
    private FiscalInvoice transmitXml(NfeXmlProcessor processor) throws Exception {
        // A seller that cannot be found results in a null name being passed.
        User user = new UserDao().findById(this.saleInvoice.getSellerId());
        String userName = FormatUtils.isNull(user) ? null : user.getName();
        JSONObject resp = processor.toJson(settings.getCertificate().getContent(), settings.getCertificate().getPass(), FormatUtils.formatTextMoney(this.saleInvoice.getTotalValueText()), userName);
        if (FormatUtils.isNull(resp)) {
            return null;
        }
        FiscalInvoice invoice;
        invoice = (FiscalInvoice) (new FiscalInvoice()).fromJson(resp.toString());
        boolean validXml = true;
        JSONObject erro = new JSONObject();
        // Schema messages from the generated XML are stored under their field names.
        SchemaMessages.buildErrorMessages(invoice.getXml()).forEach((field, messages) -> erro.put(field.getName(), messages));
        String message = "Erro na emissão fiscal";
        // An NfeValidationException from isValid becomes the exception message and is also stored
        // under key 0.
        try {
            if (!processor.isValid()) validXml = false;
        } catch (NfeValidationException e) {
            message = e.getMessage();
            erro.put("0", List.of(message));
        }
        // Both conditions must hold; if either fails, the response gets the errors and
        // show_message and goes into FiscalValidationException.
        if (erro.isEmpty() && validXml) {
            invoice.setMessage("NFCE gerada em contingência.");
            invoice.setFiscalStatus(ProcessingStatus.CONTINGENCY.name());
            invoice.setType(InvoiceModel.MODELO_65.getCode());
            // The customer's CPF is used when present, otherwise the CNPJ, the same order as in
            // buildRecipientInfo.
            if (this.saleInvoice.getNumber() != null) invoice.setSaleNumber(String.valueOf(this.saleInvoice.getNumber()));
            if (this.saleInvoice.getCustomer() != null) {
                if (!FormatUtils.isEmptyText(this.saleInvoice.getCustomer().getCpf())) {
                    invoice.setCustomerCpf(this.saleInvoice.getCustomer().getCpf());
                } else if (!FormatUtils.isEmptyText(this.saleInvoice.getCustomer().getCnpj())) {
                    invoice.setCustomerCnpj(this.saleInvoice.getCustomer().getCnpj());
                }
            }
            return invoice;
        }
        resp.put("errors", erro).put("show_message", true);
        throw new FiscalValidationException(message, resp);
    }
}
