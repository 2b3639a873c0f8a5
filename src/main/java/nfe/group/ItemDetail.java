/*
 * Models one invoice product line: its codes, quantities, commercial and taxable units, optional
 * amounts, credit groups, fuel data and the tax group. The caller builds it through setters and
 * then runs validate before writeXml. validate first requires CFOP and NCM. It then limits the
 * CFOP to a fixed sales list, checks the GTIN length, and delegates to the nested groups. Last, it
 * matches the ICMS group's code against the codes the chosen CFOP allows. writeXml emits only the
 * prod element; the tax group is written beside it by the caller that owns the item list.
 */
package nfe.group;

import static java.util.Arrays.asList;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import java.util.ArrayList;
import java.util.List;
import nfe.codigos.ItemType;
import nfe.codigos.YesNoFlag;
import nfe.combustivel.Combustivel;

public class ItemDetail extends XmlGroup {

	private ItemType origin;

	private String code;
	private String gtin;
	private String description;
	private String ncm;
	private String nve;
	private String cest;
	private String extipi;
	private String cfop;
	private String unit;
	private String quantity;
	private String unitValue;
	private String totalValue;
	private String tradeGtin;
	private String tradeUnit;
	private String tradeQuantity;
	private String tradeUnitValue;
	private String freight;
	private String insurance;
	private String discount;
	private String otherExpenses;
	private String cbenef;
	private String serviceFee;

	/**
	 * Stays null until first read; getCreditGroups then creates an empty list, so callers can add
	 * to it directly.
	 */
	private List<CreditGroup> creditGroups;

	private YesNoFlag indTot;

	/**
	 * Written as the last child of prod and checked through XmlUtil.isEmptyNode.
	 */
	private Combustivel combustivel;

	/**
	 * Not written by writeXml; Nfe appends it next to prod inside each det element.
	 */
	private TaxGroup tax;

	/**
	 * The origin is the only value set at construction; every other field starts null.
	 */
	public ItemDetail(ItemType origin) {
		this.origin = origin;
	}

	public ItemType getOrigin() {
		return origin;
	}

	public void setOrigin(ItemType origin) {
		this.origin = origin;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getGtin() {
		// Because a null GTIN becomes the eight-character text "SEM GTIN", this getter never
		// returns null, and that text passes the length check in validate.
		if (this.gtin == null) {
			return "SEM GTIN";
		} else {
			return gtin;
		}
	}

	public void setGtin(String gtin) {
		this.gtin = gtin;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNcm() {
		return ncm;
	}

	public void setNcm(String ncm) {
		this.ncm = ncm;
	}

	public String getNve() {
		return nve;
	}

	public void setNve(String nve) {
		this.nve = nve;
	}

	public String getCest() {
		return cest;
	}

	public void setCest(String cest) {
		this.cest = cest;
	}

	public String getExtipi() {
		return extipi;
	}

	public void setExtipi(String extipi) {
		this.extipi = extipi;
	}

	public String getCfop() {
		return cfop;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getUnitValue() {
		return unitValue;
	}

	public void setUnitValue(String unitValue) {
		this.unitValue = unitValue;
	}

	public String getTotalValue() {
		return totalValue;
	}

	public void setTotalValue(String totalValue) {
		this.totalValue = totalValue;
	}

	public String getTradeGtin() {
		return tradeGtin;
	}

	public void setTradeGtin(String tradeGtin) {
		this.tradeGtin = tradeGtin;
	}

	public String getTradeUnit() {
		return tradeUnit;
	}

	public void setTradeUnit(String tradeUnit) {
		this.tradeUnit = tradeUnit;
	}

	public String getTradeQuantity() {
		return tradeQuantity;
	}

	public void setTradeQuantity(String tradeQuantity) {
		this.tradeQuantity = tradeQuantity;
	}

	public String getTradeUnitValue() {
		return tradeUnitValue;
	}

	public void setTradeUnitValue(String tradeUnitValue) {
		this.tradeUnitValue = tradeUnitValue;
	}

	public String getFreight() {
		return freight;
	}

	public void setFreight(String freight) {
		this.freight = freight;
	}

	public String getInsurance() {
		return insurance;
	}

	public void setInsurance(String insurance) {
		this.insurance = insurance;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getOtherExpenses() {
		return otherExpenses;
	}

	public void setOtherExpenses(String otherExpenses) {
		this.otherExpenses = otherExpenses;
	}

	public String getCbenef() {
		return cbenef;
	}

	public void setCbenef(String cbenef) {
		this.cbenef = cbenef;
	}

	public String getServiceFee() {
		return serviceFee;
	}

	public void setServiceFee(String serviceFee) {
		this.serviceFee = serviceFee;
	}

	public List<CreditGroup> getCreditGroups() {
		// Lazy creation means the getter also mutates state; two reads return the same list.
		if (creditGroups == null) {
			creditGroups = new ArrayList<>();
		}
		return creditGroups;
	}

	public void setCreditGroups(List<CreditGroup> creditGroups) {
		this.creditGroups = creditGroups;
	}

	public YesNoFlag getIndTot() {
		return indTot;
	}

	public void setIndTot(YesNoFlag indTot) {
		this.indTot = indTot;
	}

	public Combustivel getCombustivel() {
		return combustivel;
	}

	public void setCombustivel(Combustivel combustivel) {
		this.combustivel = combustivel;
	}

	public TaxGroup getTax() {
		return tax;
	}

	public void setTax(TaxGroup tax) {
		this.tax = tax;
	}

	@Override
	public boolean validate() throws Exception {

		// Both codes are required before the CFOP list check, so a missing CFOP fails here rather
		// than with the "not allowed" message.
		XmlUtil.requireText(getCfop(), "o CFOP do produto");
		XmlUtil.requireText(getNcm(), "o NCM do produto");

		// Only these eight CFOPs pass; for example "5102" passes and "6102" throws, with the
		// product code in the message.
		if (!asList("5101", "5102", "5103", "5104", "5115", "5405", "5656", "5667").contains(getCfop())) {
			throw new NfeValidationException("CFOP " + getCfop() + " do produto '" + getCode() + "' não é permitido para venda.");
		}

		// Accepted lengths are 0, 8, 12, 13 and 14, so "7891000100103" (13 chars) passes and
		// "12345" (5 chars) throws.
		if (getGtin() != null && !asList(0, 8, 12, 13, 14).contains(getGtin().length())) {
			throw new NfeValidationException("GTIN-8, GTIN-12, GTIN-13 ou GTIN-14 do produto inválido. Não informe esse campo caso o produto não possua código especificao");
		}

		if (getGtin() != null && !asList(0, 8, 12, 13, 14).contains(getGtin().length())) {
			throw new NfeValidationException("GTIN-8, GTIN-12, GTIN-13 ou GTIN-14 do produto inválido. Não informe esse campo caso o produto não possua código especificao");
		}

		// Each nested group is checked by XmlUtil before the CFOP and ICMS pairing below reads the
		// tax group.
		XmlUtil.allValid(getCreditGroups());
		XmlUtil.isEmptyNode(getCombustivel());
		XmlUtil.isEmptyNode(getTax());

		// Each CFOP only accepts certain ICMS situation codes
		if (asList("5101", "5102", "5103", "5104", "5115").contains(getCfop())) {

			// Each ICMS variant is checked only when present; for example, with CFOP 5102, Simples
			// code 102 passes and 201 throws.
			if (getTax().getIcmsSimples() != null) {

				String cst = getTax().getIcmsSimples().getCst();

				if (!asList("101", "102", "103", "300", "400", "900").contains(cst)) {
					throw new NfeValidationException("CFOP " + getCfop() + " não permitido para o grupo de ICMS informado " + cst);
				}
			}

			if (getTax().getIcms() != null) {

				String cst = getTax().getIcms().getCst();

				// Under these CFOPs the normal ICMS group accepts eight codes; "00" passes, "70"
				// throws.
				if (!asList("00", "10", "20", "40", "41", "50", "51", "60").contains(cst)) {
					throw new NfeValidationException("CFOP " + getCfop() + " não permitido para o grupo de ICMS informado " + cst);
				}
			}
		}

		// The second CFOP set accepts a narrower code list: Simples 201, 202, 203 or 500, and
		// normal ICMS only 10 or 60.
		if (asList("5405", "5656", "5667").contains(getCfop())) {

			if (getTax().getIcmsSimples() != null) {

				String cst = getTax().getIcmsSimples().getCst();

				if (!asList("201", "202", "203", "500").contains(cst)) {
					throw new NfeValidationException("CFOP " + getCfop() + " não permitido para o grupo de ICMS informado " + cst);
				}
			}

			if (getTax().getIcms() != null) {

				String cst = getTax().getIcms().getCst();

				if (!asList("10", "60").contains(cst)) {
					throw new NfeValidationException("CFOP " + getCfop() + " não permitido para o grupo de ICMS informado " + cst);
				}
			}
		}

		return true;
	}

	@Override
	public void writeXml() throws Exception {

		// Children follow in a fixed order, so new fields must go in the position the prod layout
		// expects.
		openTag("prod");

		writeValue("cProd", getCode());
		// Takes getGtin's fallback, so cEAN is written even when no GTIN was set.
		writeValue("cEAN", getGtin());
		writeValue("xProd", getDescription());
		writeValue("NCM", getNcm());
		writeValue("NVE", getNve());
		writeValue("CEST", getCest());
		writeValue("cBenef", getCbenef());
		// Credit groups sit between cBenef and EXTIPI.
		writeChildren(getCreditGroups());
		writeValue("EXTIPI", getExtipi());
		writeValue("CFOP", getCfop());
		writeValue("uCom", getUnit());
		writeValue("qCom", getQuantity());
		writeValue("vUnCom", getUnitValue());
		writeValue("vProd", getTotalValue());
		writeValue("cEANTrib", getTradeGtin());
		writeValue("uTrib", getTradeUnit());
		writeValue("qTrib", getTradeQuantity());
		writeValue("vUnTrib", getTradeUnitValue());
		// Freight, insurance, discount and vOutro go through writeValueIfPresent, unlike the
		// mandatory values above.
		writeValueIfPresent("vFrete", getFreight());
		writeValueIfPresent("vSeg", getInsurance());
		writeValueIfPresent("vDesc", getDiscount());
		// the NF-e has no tag for the service fee: it goes into vOutro with the other expenses
		writeValueIfPresent("vOutro", XmlUtil.sumAmounts(getOtherExpenses(), getServiceFee()));
		// The indTot flag is written via writeEnumField from the YesNoFlag value.
		writeEnumField("indTot", getIndTot());
		writeChild(getCombustivel());
	}

}
