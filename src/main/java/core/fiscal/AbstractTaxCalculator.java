/*
 * Builds the fiscal tax figures for one sale and leaves emission to subclasses. The constructor
 * rebuilds the sale from its JSON form, zeroes every running amount, loads company and POS
 * settings from the terminal, stores the default company configuration in a static field, and then
 * fills icmsAmount, ipiTotal and icmsDeduction with percentages of the sale's net total.
 * Subclasses call accumulateTaxes once per item to add IBPT-based amounts into the municipal,
 * state, federal and total fields, which buildTaxMessage then prints. Type, validation, job
 * creation and processing are abstract, and executeWithDefault runs emit through
 * ModelResultRunner.
 */
package core.fiscal;

import core.data.mongo.AppSessionDao;
import core.data.mongo.InvoiceSettingsRepository;
import core.beerpass.net.Address;
import core.beerpass.net.Company;
import core.beerpass.net.PosSettings;
import core.config.model.Terminal;
import core.d.c.h.ibpt.TaxRates;
import core.printer.model.PrintPoint;
import core.invoice.model.FiscalInvoice;
import core.invoice.model.Sale;
import core.jobs.BaseJob;
import core.jobs.SaleInvoiceOfflineJob;
import core.sync.runner.ModelResultRunner;
import exceptions.NotSupportedException;
import app.system.FormatUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;

public abstract class AbstractTaxCalculator {

	/**
	 * Valor Total Bruto dos produtos ou servicos
	 */
	BigDecimal grossAmount;
	/**
	 * Valor do Desconto Condicionado
	 */
	BigDecimal discountAmount;
	/**
	 * Valor Total do Desconto Incondicionado
	 */
	BigDecimal netAmount;
	/**
	 * Valor do Frete
	 */
	BigDecimal freightAmount;
	/**
	 * Valor do Seguro
	 */
	BigDecimal insuranceAmount;
	/**
	 * Valor de Outras Despesas Acessórias
	 */
	BigDecimal otherCharges;
	/**
	 * Base de Calculo do ICMS
	 */
	BigDecimal baseAmount;
	/**
	 * Base Calculo do ICMS Subst. Tributária
	 */
	BigDecimal baseAmountIcms;
	/**
	 * Base de Calculo do PIS
	 */
	BigDecimal baseAmountPis;
	/**
	 * Base de Calculo do COFINS
	 */
	BigDecimal baseAmountCofins;
	/**
	 * Valor Total do IPI
	 */
	BigDecimal ipiAmount;
	/**
	 * Valor Total do PIS
	 */
	BigDecimal pisAmount;
	/**
	 * Valor Total do COFINS
	 */
	BigDecimal cofinsAmount;
	/**
	 * Valor Total do IMPOSTO DE IMPORTACAO
	 */
	BigDecimal iiAmount;
	/**
	 * Valor Total do ISS
	 */
	BigDecimal issAmount;
	/**
	 * Valor de descontos e ipis
	 */
	BigDecimal ipiTotal;
	/**
	 * Valor do icms
	 */
	BigDecimal icmsAmount;
	/**
	 * deducao icms
	 */
	BigDecimal icmsDeduction;
	/**
	 * Total % municipal
	 */
	BigDecimal municipalTax;
	/**
	 * Total % estadual
	 */
	BigDecimal stateTax;
	/**
	 * Total % Federal
	 */
	BigDecimal federalTax;
	/**
	 * Total % Tributos Federais Importacao
	 */
	BigDecimal federalImportTax;
	/**
	 * Total % Federal, Estadual e Municipal
	 */
	BigDecimal totalTax;
	/**
	 * codigo de importacao dos impostos na fonte ibpt
	 */
	String ibptSource;
	/**
	 * codigo IBPT
	 */
	String ibptVersion;
	

	/**
	 * Static, so every instance shares one value and each constructor call overwrites it;
	 * shouldUseDeduction reads it during construction.
	 */
	protected static core.company.Company settings;
	PosSettings productConfig;
	/**
	 * The sale every calculation reads; it is a new Sale built from the JSON of the one passed in,
	 * not that object itself.
	 */
	Sale saleInvoice;
	Socket socket;

	Company companyInfo;
	
	public AbstractTaxCalculator(Sale saleDetails) {
		this(saleDetails, new AppSessionDao().findCurrent(), new InvoiceSettingsRepository().findSettings());
	}

	public AbstractTaxCalculator(Sale saleDetails, Terminal config, core.company.Company defaultConfig) {
		this.saleInvoice = (Sale) new Sale()
				.fromJson2(saleDetails.toJson4());
		// Zeroing must come before computeTaxes, which overwrites three fields and leaves the rest
		// at zero. settings must also be assigned before computeTaxes, because shouldUseDeduction
		// reads it.
		initAmounts();
		settings = defaultConfig;
		companyInfo = config.getGeneralSetting().getCompany();
		productConfig = config.getGeneralSetting().getSetting();
		computeTaxes();
	}
	
	

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public FiscalInvoice getSaleData() {
		return saleInvoice.getInvoice();
	}
	
	public Company getCompany() {
		return companyInfo;
	}

	public PosSettings getProductConfig() {
		
		return productConfig;
	}

	public Address getTaxConfig() {
		return getCompany().getAddress();
	}

	

	private void initAmounts() {
		grossAmount = BigDecimal.ZERO;
		discountAmount =  BigDecimal.ZERO;
		netAmount =  BigDecimal.ZERO;
		freightAmount =  BigDecimal.ZERO;
		insuranceAmount =  BigDecimal.ZERO;
		otherCharges =  BigDecimal.ZERO;
		baseAmount =  BigDecimal.ZERO;
		baseAmountIcms =  BigDecimal.ZERO;
		baseAmountPis =  BigDecimal.ZERO;
		baseAmountCofins =  BigDecimal.ZERO;
		ipiAmount =  BigDecimal.ZERO;
		pisAmount =  BigDecimal.ZERO;
		cofinsAmount =  BigDecimal.ZERO;
		iiAmount =  BigDecimal.ZERO;
		issAmount =  BigDecimal.ZERO;
		municipalTax =  BigDecimal.ZERO;
		stateTax =  BigDecimal.ZERO;
		federalTax =  BigDecimal.ZERO;
		federalImportTax =  BigDecimal.ZERO;
		totalTax =  BigDecimal.ZERO;
		ipiTotal =  BigDecimal.ZERO;
		icmsAmount =  BigDecimal.ZERO;
		icmsDeduction = BigDecimal.ZERO;
	}

	private void computeTaxes() {
		// Delivery tax and general discount are each stored as a percentage of the net total, so a
		// missing value leaves the field at zero.
		if (saleInvoice.getDeliveryTaxText() != null) {
			icmsAmount = percentOf(FormatUtils.parseDecimalOrZero(saleInvoice.getDeliveryTaxText()));
		}
		if (saleInvoice.getGeneralDiscount() != null) {
			ipiTotal = percentOf(FormatUtils.doubleToDecimalOrZero(saleInvoice.getGeneralDiscount()));
		}

		// Skipped when shouldUseDeduction is true. The tax value is taken as a percentage of
		// getTotalValueToTax, or of the net total when that base is zero.
		if (saleInvoice.getTaxValueText() != null && !shouldUseDeduction()) {
			BigDecimal baseRate = FormatUtils.doubleToDecimalOrZero(saleInvoice.getTotalValueToTax());
			icmsDeduction = percentOfBase(FormatUtils.parseDecimalOrZero(saleInvoice.getTaxValueText()),FormatUtils.isNonZeroDecimal(baseRate) ? baseRate : getNetTotal());
		}

	}

	/**
	 * Adds the discount back and removes delivery tax and tax value, each rounded to two places;
	 * total "100.00", discount "10", delivery "5", tax "2" gives 103.00. Total text must not be
	 * null.
	 */
	protected BigDecimal getNetTotal() {
		return new BigDecimal(saleInvoice.getTotalValueText()).add(
				new BigDecimal(saleInvoice.getDiscountText() == null ? "0" : saleInvoice.getDiscountText()).setScale(2, RoundingMode.HALF_UP))
				.subtract(new BigDecimal(  saleInvoice.getDeliveryTaxText() == null ? "0" : saleInvoice.getDeliveryTaxText()).setScale(2, RoundingMode.HALF_UP))
				.subtract(new BigDecimal(  saleInvoice.getTaxValueText()  == null ? "0" : saleInvoice.getTaxValueText()).setScale(2, RoundingMode.HALF_UP));
	}

	protected BigDecimal percentOf(BigDecimal num) {
		return percentOfBase(num, getNetTotal());
	}

	/**
	 * Returns zero for a missing or zero sale total or a zero base, which avoids dividing by zero.
	 * Otherwise num is multiplied by 100, rounded to two places and divided to four places: 5 over
	 * 103 gives 500.00/103 = 4.8544.
	 */
	protected BigDecimal percentOfBase(BigDecimal num, BigDecimal base) {
		if (saleInvoice.getTotalValueText() == null || new BigDecimal(saleInvoice.getTotalValueText()).signum() == 0 || base.signum() == 0) {
			return BigDecimal.ZERO;
		}
		return num.multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP)
				.divide(base, 4,RoundingMode.HALF_UP);
	}

	BigDecimal percentOfString(String amount, BigDecimal percentage) {
		return applyPercent(new BigDecimal(amount), percentage);
	}
	
	/**
	 * The percentage is on a 0–100 scale: 103.00 at 4.5 gives 4.635, rounded half-up to 4.64.
	 */
	BigDecimal applyPercent(BigDecimal amount, BigDecimal percentage) {
		return amount.multiply(percentage.multiply( new BigDecimal("0.01"))).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Reads the totals and IBPT source and version that accumulateTaxes fills, so it is meant to
	 * run after every item has been accumulated.
	 */
	StringBuilder buildTaxMessage() {
		StringBuilder retorno = new StringBuilder();
		retorno.append(String.format("Trib aprox %1s Federal, %2s Estadual e %3s Municipal. Fote: IBPT %4s %5s", 
				FormatUtils.formatCurrency(federalTax.add(federalImportTax)), FormatUtils.formatCurrency(stateTax), FormatUtils.formatCurrency(municipalTax), ibptSource, ibptVersion));
		return retorno;
	}

	String accumulateTaxes(TaxRates ibptTaxes, BigDecimal itemTotal, BigDecimal itemDiscount, BigDecimal itemCharge, BigDecimal totalAcumulado) {

		// The item base is total minus discount plus charge plus totalAcumulado, each rounded to
		// two places.
		String baseValueStr = itemTotal.subtract(itemDiscount.setScale(2, RoundingMode.HALF_UP)).add(itemCharge.setScale(2, RoundingMode.HALF_UP)).add(totalAcumulado.setScale(2, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP).toString();

		// A null IBPT rate counts as zero. Each rate passes through double and is rounded to two
		// places.
		BigDecimal municipal = new BigDecimal(
				ibptTaxes.getMunicipalTax() == null ? 0.00d : ibptTaxes.getMunicipalTax().doubleValue())
				.setScale(2, RoundingMode.HALF_UP);
		BigDecimal state = new BigDecimal(
				ibptTaxes.getStateTax() == null ? 0.00d : ibptTaxes.getStateTax().doubleValue())
				.setScale(2, RoundingMode.HALF_UP);
		BigDecimal national = new BigDecimal(ibptTaxes.getNationalFederalTax() == null ? 0.00d
				: ibptTaxes.getNationalFederalTax().doubleValue()).setScale(2, RoundingMode.HALF_UP);
		// Only the first item's key and version are kept for the message.
		if (ibptSource == null) {
			ibptSource = ibptTaxes.getKey();
		}
		if (ibptVersion == null) {
			ibptVersion = ibptTaxes.getVersion();
		}
		// For a 50.00 base at 2, 18 and 13.45 percent, this gives 1.00, 9.00 and 6.73, and the
		// item total is 16.73. Each part is also added to its running field.
		BigDecimal municipalFinal = percentOfString(baseValueStr, municipal).setScale(2, RoundingMode.HALF_UP);
		BigDecimal stateFinal = percentOfString(baseValueStr, state).setScale(2, RoundingMode.HALF_UP);
		BigDecimal nationalFinal = percentOfString(baseValueStr, national).setScale(2, RoundingMode.HALF_UP);
		municipalTax = municipalTax.add(municipalFinal);
		stateTax = stateTax.add(stateFinal);
		federalTax = federalTax.add(nationalFinal);
		BigDecimal total = nationalFinal.add(stateFinal).add(municipalFinal);

		totalTax = totalTax.add(total);

		return  total.toString();
	}

	//template
	public abstract int getType();
	
	public abstract boolean isValid() throws Exception;

	/**
	 * True only when the static company flag is set and the sale has a non-empty tax value text.
	 */
	protected boolean shouldUseDeduction() {
		return settings.isFlgServiceTaxProduct() && this.saleInvoice.getTaxValueText() != null
				&& !this.saleInvoice.getTaxValueText().isEmpty();
	}

	public  abstract BaseJob createJob();
	
	/**
	 * Returns null for empty input. Otherwise strips accents, removes '<', '>' and '/', and trims.
	 */
	public static String stripTags(String val) {
		if(FormatUtils.isEmptyText(val)) {
			return null;
		}
		return FormatUtils.stripAccents(val).replace("<", "")
				.replace(">", "").replace("/", "").trim();
		
	}

	
//template
	public  abstract boolean process(boolean print, PrintPoint printPoint) throws Exception;

	public BaseJob createOfflineJob() {
		return new SaleInvoiceOfflineJob(saleInvoice.getKey(), saleInvoice.getSatId(), saleInvoice.getAppId());
	}
	
	/**
	 * Has a result only when a subclass overrides emit, because the base emit always throws
	 * NotSupportedException.
	 */
	public FiscalInvoice executeWithDefault() throws Exception {
		  return ModelResultRunner.call(this::emit);
	}
	
	
	public FiscalInvoice emit() throws Exception {
		throw new NotSupportedException();
	}

	

}
