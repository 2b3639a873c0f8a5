/*
 * Holds print layout options: the spacing before orders, font size names for several documents,
 * and flags for attribute names, the optional service tax and sale observations. applyDefaults
 * fills each empty font size with the name of PortionSize.NORMAL. When either attribute-name flag
 * is null, it also sets the unset flags from a single AppSessionDao lookup. isValid then checks
 * the spacing range and that the order font size is a PortionSize name. Several getters further
 * down return the same fields under other names. stamp and getOriginal assign a fresh id and equal
 * timestamps, and toPrettyJson uses PrintConfigSerializer with nulls kept.
 */
package core.model2;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import core.data.mongo.AppSessionDao;

import core.enums.PortionSize;

import core.model.JsonModel;

import core.json.PrintConfigSerializer;

import java.util.UUID;

public class PrintSettings implements JsonModel<PrintSettings> {

	@SerializedName("_id")
	private String id;

	@SerializedName("command_spacing")
	private int commandSpacing;

	@SerializedName("order_font_size")
	private String orderFontSize;

	@SerializedName("manager_report_font_size")
	private String managerReportFontSize;

	/**
	 * Boxed Booleans, so an absent value stays null. applyDefaults treats null as unset, and the
	 * is-prefixed accessors read it as false.
	 */
	@SerializedName("order_without_attribute_name")
	private Boolean orderWithoutAttributeName;

	@SerializedName("invoice_without_attribute_name")
	private Boolean invoiceWithoutAttributeName;

	@SerializedName("order_without_optional_service_tax")
	private boolean orderWithoutOptionalServiceTax;

	@SerializedName("order_with_sale_observation")
	private boolean orderWithSaleObservation;

	@SerializedName("customer_address_font_size")
	private String customerAddressFontSize;

	@SerializedName("customer_service_report_font_size")
	private String customerServiceReportFontSize;

	@SerializedName("sale_invoice_font_size")
	private String saleInvoiceFontSize;

	@SerializedName("devolution_font_size")
	private String devolutionFontSize;

	@SerializedName("exchange_font_size")
	private String exchangeFontSize;

	@SerializedName("createdAt")
	private String createdAt;

	@SerializedName("updatedAt")
	private String updatedAt;

	public PrintSettings() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getCommandSpacing() {
		return commandSpacing;
	}

	public void setCommandSpacing(int commandSpacing) {
		this.commandSpacing = commandSpacing;
	}

	public String getOrderFontSize() {
		return orderFontSize;
	}

	public void setOrderFontSize(String orderFontSize) {
		this.orderFontSize = orderFontSize;
	}

	public String getManagerReportFontSize() {
		return managerReportFontSize;
	}

	public void setManagerReportFontSize(String managerReportFontSize) {
		this.managerReportFontSize = managerReportFontSize;
	}

	public boolean isOrderWithoutAttributeName() {
		// Null reads as false here. getOrderWithoutAttributeName still exposes the null, which
		// lets applyDefaults tell an unset flag from false.
		return (FormatUtils.isNull(orderWithoutAttributeName) ? false : orderWithoutAttributeName);
	}

	public Boolean getOrderWithoutAttributeName() {
		return orderWithoutAttributeName;
	}

	public void setOrderWithoutAttributeName(Boolean orderWithoutAttributeName) {
		this.orderWithoutAttributeName = orderWithoutAttributeName;
	}

	public boolean isInvoiceWithoutAttributeName() {
		return (FormatUtils.isNull(invoiceWithoutAttributeName) ? false : invoiceWithoutAttributeName);
	}

	public Boolean getInvoiceWithoutAttributeName() {
		return invoiceWithoutAttributeName;
	}

	/**
	 * Takes a primitive boolean, so unlike the order flag's setter it can never store null.
	 */
	public void setInvoiceWithoutAttributeName(boolean invoiceWithoutAttributeName) {
		this.invoiceWithoutAttributeName = invoiceWithoutAttributeName;
	}

	public boolean isOrderWithoutOptionalServiceTax() {
		return orderWithoutOptionalServiceTax;
	}

	public void setOrderWithoutOptionalServiceTax(boolean orderWithoutOptionalServiceTax) {
		this.orderWithoutOptionalServiceTax = orderWithoutOptionalServiceTax;
	}

	public boolean isOrderWithSaleObservation() {
		return orderWithSaleObservation;
	}

	public void setOrderWithSaleObservation(boolean orderWithSaleObservation) {
		this.orderWithSaleObservation = orderWithSaleObservation;
	}

	public String getCustomerAddressFontSize() {
		return customerAddressFontSize;
	}

	public void setCustomerAddressFontSize(String customerAddressFontSize) {
		this.customerAddressFontSize = customerAddressFontSize;
	}

	public String getCustomerServiceReportFontSize() {
		return customerServiceReportFontSize;
	}

	public void setCustomerServiceReportFontSize(
			String customerServiceReportFontSize) {
		this.customerServiceReportFontSize = customerServiceReportFontSize;
	}

	public String getSaleInvoiceFontSize() {
		return saleInvoiceFontSize;
	}

	public void setSaleInvoiceFontSize(String saleInvoiceFontSize) {
		this.saleInvoiceFontSize = saleInvoiceFontSize;
	}

	public String getDevolutionFontSize() {
		return devolutionFontSize;
	}

	public void setDevolutionFontSize(String devolutionFontSize) {
		this.devolutionFontSize = devolutionFontSize;
	}

	public String getExchangeFontSize() {
		return exchangeFontSize;
	}

	public void setExchangeFontSize(String exchangeFontSize) {
		this.exchangeFontSize = exchangeFontSize;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	// Linhas em branco antes da comanda
	public int getBlankLines() {
		// Same value as getCommandSpacing, so the 0 to 100 range in isValid applies to it.
		return commandSpacing;
	}

	// Fonte das comandas (lista de itens)
	public String getPortionSize() {
		// Returns orderFontSize as stored, which may be null until applyDefaults fills it.
		return orderFontSize;
	}

	// Fonte do recibo de venda e do extrato de consumo
	public String getPortionName() {
		return saleInvoiceFontSize;
	}

	// Fonte da conta do atendimento
	public String getSaleReceiptMode() {
		return customerServiceReportFontSize;
	}

	/**
	 * Returns devolutionFontSize; this alias and the others below have no setters of their own.
	 */
	public String getDevolutionReceiptMode() {
		return devolutionFontSize;
	}

	/**
	 * Returns exchangeFontSize, which defaults to NORMAL only after applyDefaults runs.
	 */
	public String getExchangeReceiptMode() {
		return exchangeFontSize;
	}

	// Taxa de serviço impressa sem a indicação de opcional
	public boolean isServiceMandatory() {
		return orderWithoutOptionalServiceTax;
	}

	/**
	 * Returns orderWithSaleObservation, a primitive that reads false unless it is set.
	 */
	public boolean isShowObservation() {
		return orderWithSaleObservation;
	}

	public PrintSettings applyDefaults() {
		// name() gives the exact text that isValid later passes to valueOf, so a defaulted order
		// font size always validates.
		String def = PortionSize.NORMAL.name();

		// Only empty values are replaced. A non-empty but unknown name is kept and will fail
		// isValid.
		if (FormatUtils.isEmptyText(getOrderFontSize())) {
			setOrderFontSize(def);
		}

		if (FormatUtils.isEmptyText(getManagerReportFontSize())) {
			setManagerReportFontSize(def);
		}

		if (FormatUtils.isEmptyText(getCustomerAddressFontSize())) {
			setCustomerAddressFontSize(def);
		}

		if (FormatUtils.isEmptyText(getCustomerServiceReportFontSize())) {
			setCustomerServiceReportFontSize(def);
		}

		if (FormatUtils.isEmptyText(getSaleInvoiceFontSize())) {
			setSaleInvoiceFontSize(def);
		}

		if (FormatUtils.isEmptyText(getDevolutionFontSize())) {
			setDevolutionFontSize(def);
		}

		if (FormatUtils.isEmptyText(getExchangeFontSize())) {
			setExchangeFontSize(def);
		}

		// Unset attribute-name flags default to whether a "MIXUE" entry exists
		if (FormatUtils.isNull(getOrderWithoutAttributeName())
				|| FormatUtils.isNull(getInvoiceWithoutAttributeName())) {
			// Each call creates a new AppSessionDao and runs the lookup at most once, and only
			// when a flag is null. Both unset flags get the same result, and a flag that is
			// already set is never overwritten. Example: with the order flag true, the invoice
			// flag null and an item found, invoice becomes true and order stays true.
			boolean found = !FormatUtils.isNull(new AppSessionDao()
					.findItemByName("MIXUE"));

			if (FormatUtils.isNull(getOrderWithoutAttributeName())) {
				setOrderWithoutAttributeName(found);
			}

			if (FormatUtils.isNull(getInvoiceWithoutAttributeName())) {
				setInvoiceWithoutAttributeName(found);
			}
		}

		return this;
	}

	@Override
	public boolean isValid() {
		// Spacing must lie in 0 to 100 inclusive: 0 and 100 pass, while -1 and 101 fail.
		if ((getCommandSpacing() < 0) || (getCommandSpacing() > 100)) {
			return false;
		}

		// Only the order font size is checked here. A null value makes valueOf throw, and the
		// method returns false.
		try {
			PortionSize.valueOf(getOrderFontSize());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public String toPrettyJson() {
		// Serializes through PrintConfigSerializer, and serializeNulls keeps unset fields as JSON
		// null.
		return new GsonBuilder().registerTypeAdapter(getClass(),
				new PrintConfigSerializer()).serializeNulls().create()
				.toJson(this);
	}

	public PrintSettings stamp() {

		// Replaces the id and both times on every call. updatedAt copies createdAt so that the two
		// match.
		setId(UUID.randomUUID().toString());
		setCreatedAt(FormatUtils.nowDateTimeMillis());
		setUpdatedAt(getCreatedAt());

		return this;
	}

	@Override
	public PrintSettings getOriginal() {
		return stamp();
	}

}
