/*
 * Converts between local sales or orders and a tap-payment payload that Gson serializes under the
 * names in the @SerializedName annotations. fillFromSale and fillFromOrder copy header data and
 * turn each line item into a Transaction appended to the lazily created transactions list,
 * returning this so calls can chain. buildRequest works the other way: it resolves a customer and
 * matches each Transaction to a product, a combo or a placeholder item to build a Sale. The fill
 * methods append rather than replace, so filling the same instance twice doubles its transactions.
 */
package core.integration3.easychopp.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import core.data.model.customer.Customer;
import core.order.OrderSheet;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.data.mongo.AppSessionDao;
import core.data.mongo.ComboRepository;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.ProductDao;
import core.data.repository.customer.CustomerRepository;
import core.integration3.IntegrationException;
import core.loyalty.Transaction;
import core.integration3.tap.TapOperation;
import app.system.FormatUtils;
import app.system.JsonUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Payment extends TapOperation<Payment, core.loyalty.Customer> {
	/**
	 * Copies the sale into this payment and returns this. With formatConsume true, total paid,
	 * payment method id, fiscal document and authorization code keep their previous values and the
	 * date uses an explicit space-separated pattern. Otherwise the date goes through
	 * FormatUtils.formatDateTimeSeconds and the fiscal document and authorization code both take
	 * the sale key. A null customer leaves the document number unchanged.
	 */
	public Payment fillFromSale(Sale sale, core.loyalty.Customer customer, boolean allowsNegativeBalance, boolean formatConsume) throws IntegrationException {
		if (customer != null) {
			this.setDocumentNumber(customer.getDocument());
		}

		String paymentDate = null;
		// A missing or empty sale end leaves paymentDate null, and that null is written both to
		// this payment and to every transaction date below.
		if (sale.getSaleEnd() != null && !sale.getSaleEnd().isEmpty()) {
			if (!formatConsume) {
				paymentDate = FormatUtils.formatDateTimeSeconds(
					FormatUtils.parseDateTimeNoMillis(sale.getSaleEnd())
				);
			} else {
				// The pattern gives the date, a space, then 24-hour time with seconds; a new
				// SimpleDateFormat per call avoids sharing that non-thread-safe class.
				paymentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
					FormatUtils.parseDateTimeNoMillis(sale.getSaleEnd())
				);
			}
		}

		if (!formatConsume) {
			this.setTotalPaid(0d);
			this.setPaymentMethodId(1);
			this.setFiscalDocumentNumber(sale.getKey());
			this.setAuthorizationCode(sale.getKey());
		}
		this.setAllowsNegativeBalance(allowsNegativeBalance);
		this.setPaymentDate(paymentDate);
		this.setObservation(sale.getObservation());
		this.setTransactionDocumentNumber(sale.getKey());

		// Balance update
		if (!FormatUtils.isNull(sale.getCustomer()) && !FormatUtils.isNull((Object) this.getCurrentBalance())) {
			// Writes the balance already held on this payment back onto the sale's customer as a
			// plain decimal string without exponent notation. This only has an effect when
			// currentBalance was set before the call, for example on an instance parsed from a
			// response.
			sale.getCustomer().setBalanceValue(FormatUtils.doubleToDecimalOrZero(
				this.getCurrentBalance()).toPlainString()
			);
		}

		// Each product returned by splitItems becomes one transaction keyed by the product's
		// unique id. An unparsable amount or quantity becomes zero, and a non-numeric product code
		// gives a null product id.
		for (Product product : sale.splitItems(true, true)) {
			Transaction transaction = new Transaction();
			transaction.setTransactionId(product.getUniqueId());
			transaction.setDate(paymentDate);
			transaction.setAmount(FormatUtils.parseDoubleOrZero(product.getAmount()));
			transaction.setQuantity(FormatUtils.parseDoubleOrZero(product.getQuantity()));
			transaction.setTransactionDocument(sale.getKey());
			transaction.setAllowsNegativeBalance(allowsNegativeBalance);
			transaction.setProductId(FormatUtils.parseIntegerOrNull(product.getCode()));
			transaction.setErpProductId(product.getErpProductId());
			// Status 1 when the sale asks for automatic tap confirmation, otherwise 0.
			transaction.setPaymentStatus(
				sale.isConfirmAutomaticTap() ? 1 : 0
			);

			// Every transaction gets the fixed method 4, whatever method id the header holds.
			transaction.setPaymentMethod(4);
			this.getTransactions().add(transaction);
		}

		return this;
	}

	/**
	 * Same flow as fillFromSale, but it is driven by the order's creation time and key and does
	 * not copy an observation or update a balance. It may also append a percentage-based extra
	 * product, or, for canceled orders, the products stored on the order's tap info, before
	 * building the transactions.
	 */
	public Payment fillFromOrder(OrderSheet order, core.loyalty.Customer customer, boolean allowsNegativeBalance, boolean formatConsume) throws IntegrationException {
		if (customer != null) {
			this.setDocumentNumber(customer.getDocument());
		}

		String paymentDate = null;
		if (!FormatUtils.isEmptyText(order.getCreatedAt())) {
			if (!formatConsume) {
				paymentDate = FormatUtils.formatDateTimeSeconds(
					FormatUtils.parseDateTimeNoMillis(order.getCreatedAt())
				);
			} else {
				paymentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
					FormatUtils.parseDateTimeNoMillis(order.getCreatedAt())
				);
			}
		}

		if (!formatConsume) {
			this.setTotalPaid(0d);
			this.setPaymentMethodId(1);
			this.setFiscalDocumentNumber(order.getKey());
			this.setAuthorizationCode(order.getKey());
		}
		this.setAllowsNegativeBalance(allowsNegativeBalance);
		this.setPaymentDate(paymentDate);
		this.setTransactionDocumentNumber(order.getKey());
		// This list is extended below, so computeProducts must return a modifiable list.
		List<Product> products = order.computeProducts(true, true);

		// Ensure the tap info object exists
		if (FormatUtils.isNull(order.getSourceTapInfo())) {
			// Guarantees an object exists for the "products" lookup and for the array that may be
			// stored on it below.
			order.setSourceTapInfo(new JsonObject());
		}

		JsonArray productsArray = JsonUtils.getJsonArray(order.getSourceTapInfo(), "products");
		// A missing "products" array means no extra item was stored yet. Once the array is stored
		// on the order at the end of this branch, a later call for the same order takes the else
		// branch and does not add the item again.
		if (FormatUtils.isNull(productsArray)) {
			BigDecimal tax = FormatUtils.doubleToDecimalOrZero(
				new AppSessionDao().getSettingsFlags().getPercentTax()
			);

			// A zero or unset percentage skips the extra item entirely.
			if (!FormatUtils.isZeroDecimal(tax)) {
				// Only an active product with this code is used; if none is found, nothing is
				// added.
				Product fallback = new ProductDao().findActiveByCode(
					"GORJ"
				);

				// Fallback product carrying the configured percentage of the order total
				if (!FormatUtils.isNull(fallback)) {
					// Turns the percentage into a factor and applies it to the order total. For
					// example, 10 becomes 0.10, and a total of 50 gives 5, used as both unit price
					// and total for quantity 1.
					tax = tax.multiply(new BigDecimal("0.01"));
					BigDecimal taxValue = order.getTotalPaid().multiply(tax);
					// A fresh id keeps this line's transaction id apart from the stored product's
					// own id.
					fallback.setUniqueId(FormatUtils.randomUuid());
					fallback.setQuantity(BigDecimal.ONE.toPlainString());
					fallback.setUnitPrice(taxValue.toPlainString());
					fallback.setTotalValue(taxValue.toPlainString());
					// Clearing tax, stock limit and the nested lists keeps the stored JSON copy a
					// bare single-unit line.
					fallback.setTax(null);
					fallback.setStockLimit(null);
					fallback.setAttributes(new ArrayList<>());
					fallback.setConsumptionCoupons(new ArrayList<>());
					fallback.setObservations(new ArrayList<>());
					fallback.setAdditionals(new ArrayList<>());

					if (FormatUtils.isNull(order.getSourceTapInfo())) {
						order.setSourceTapInfo(new JsonObject());
					}

					JsonArray productsFallback = new JsonArray();
					JsonObject jsonObject = FormatUtils.parseJsonObject(fallback.toJsonString());
					productsFallback.add(jsonObject);
					// Gson's add replaces any existing "products" member with this one-element
					// array.
					order.getSourceTapInfo().add("products", productsFallback);
					// Also added to the working list so it becomes a transaction in this same
					// call.
					products.add(fallback);
				}
			}
		} else {
			// When the array already exists, its items are re-read only for canceled orders,
			// appended after the computed products.
			if (order.isCanceled()) {
				productsArray.forEach(p -> products.add((Product) new Product().fromJson(p.toString())));
			}
		}

		for (Product product : products) {
			Transaction transaction = new Transaction();
			transaction.setTransactionId(product.getUniqueId());
			transaction.setDate(paymentDate);
			// Unlike fillFromSale, these conversions use new BigDecimal directly, so a null amount
			// or quantity throws NullPointerException and non-numeric text throws
			// NumberFormatException.
			transaction.setAmount(new BigDecimal(product.getAmount()).doubleValue());
			transaction.setQuantity(new BigDecimal(product.getQuantity()).doubleValue());
			// The product code is used for both the transaction and fiscal documents, whereas
			// fillFromSale uses the sale key; buildRequest later reads the fiscal document back as
			// an offline id.
			transaction.setTransactionDocument(product.getCode());
			transaction.setFiscalDocument(product.getCode());
			transaction.setAllowsNegativeBalance(allowsNegativeBalance);
			transaction.setProductId(FormatUtils.parseIntegerOrNull(product.getCode()));
			transaction.setErpProductId(product.getErpProductId());
			transaction.setPaymentStatus(
				order.isConfirmAutomaticTap() ? 1 : 0
			);

			transaction.setPaymentMethod(4);
			this.getTransactions().add(transaction);
		}

		return this;
	}

	public Payment() {

	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public Double getTotalPaid() {
		return totalPaid;
	}

	public void setTotalPaid(Double totalPaid) {
		this.totalPaid = totalPaid;
	}

	public Integer getPaymentMethodId() {
		return paymentMethodId;
	}

	public void setPaymentMethodId(Integer paymentMethodId) {
		this.paymentMethodId = paymentMethodId;
	}

	public String getFiscalDocumentNumber() {
		return fiscalDocumentNumber;
	}

	public void setFiscalDocumentNumber(String fiscalDocumentNumber) {
		this.fiscalDocumentNumber = fiscalDocumentNumber;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public String getTransactionDocumentNumber() {
		return transactionDocumentNumber;
	}

	public void setTransactionDocumentNumber(String transactionDocumentNumber) {
		this.transactionDocumentNumber = transactionDocumentNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public String getDocumentNumber() {
		return documentNumber;
	}

	public void setDocumentNumber(String documentNumber) {
		this.documentNumber = documentNumber;
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public boolean getAllowsNegativeBalance() {
		return allowsNegativeBalance;
	}

	public void setAllowsNegativeBalance(boolean allowsNegativeBalance) {
		this.allowsNegativeBalance = allowsNegativeBalance;
	}

	public Double getCreditBalance() {
		return creditBalance;
	}

	public void setCreditBalance(Double creditBalance) {
		this.creditBalance = creditBalance;
	}

	public Double getCurrentBalance() {
		return currentBalance;
	}

	public void setCurrentBalance(Double currentBalance) {
		this.currentBalance = currentBalance;
	}

	public String getPaymentDate() {
		return paymentDate;
	}

	public void setPaymentDate(String paymentDate) {
		this.paymentDate = paymentDate;
	}

	public String getObservation() {
		return observation;
	}

	public void setObservation(String observation) {
		this.observation = observation;
	}

	public List<Transaction> getTransactions() {
		// Lazy creation means the fill methods, buildRequest and isValid never iterate a null
		// list.
		if (this.transactions == null) {
			this.setTransactions(new ArrayList<>());
		}

		return transactions;
	}

	public void setTransactions(List<Transaction> transactions) {
		this.transactions = transactions;
	}

	/**
	 * Customer id
	 */
	@SerializedName("idCliente")
	private String customerId;

	/**
	 * Total paid
	 */
	@SerializedName("vlTotalPago")
	private Double totalPaid;

	/**
	 * Payment method
	 */
	@SerializedName("idFormaPagamento")
	private Integer paymentMethodId;

	/**
	 * Fiscal document number
	 */
	@SerializedName("nrDocumentoFiscal")
	private String fiscalDocumentNumber;

	/**
	 * Authorization code
	 */
	@SerializedName("codAutorizacao")
	private String authorizationCode;

	/**
	 * Transaction document number
	 */
	@SerializedName("nrDocumentoTransacao")
	private String transactionDocumentNumber;

	/**
	 * Customer name
	 */
	@SerializedName("dsNomeCliente")
	private String customerName;

	/**
	 * Customer document type
	 */
	@SerializedName("dsTipoDocumento")
	private String documentType;

	/**
	 * Customer document number
	 */
	@SerializedName("nrDocumento")
	private String documentNumber;

	/**
	 * Tag id
	 */
	@SerializedName("idTAG")
	private String tagId;

	/**
	 * Allow account overdraft
	 */
	@SerializedName("stPermiteSaldoNegativo")
	private boolean allowsNegativeBalance;

	/**
	 * Current credits value
	 */
	@SerializedName("vlCreditoAtual")
	private Double creditBalance;

	/**
	 * Current balance value
	 */
	@SerializedName("vlSaldoAtual")
	private Double currentBalance;

	/**
	 * Payment date
	 */
	@SerializedName("dtPagamento")
	private String paymentDate;

	/**
	 * Note or extra information
	 */
	@SerializedName("dsObservacao")
	private String observation;

	/**
	 * @see Transaction
	 */
	@SerializedName("Transacoes")
	private List<Transaction> transactions;

	/**
	 * Finds the local customer by integration id or document; if none is found, it builds an
	 * unsaved, active customer from this payload. Each transaction is then resolved in a fixed
	 * order: offline product by fiscal document, product by ERP id, offline combo by fiscal
	 * document, combo by ERP id, and finally a placeholder product flagged as unknown.
	 */
	@Override
	public Sale buildRequest(CustomerRepository customerRepository, ProductDao repository, ComboRepository comboRepository) {
		Customer customer = customerRepository.findByIntegrationOrDocument("EASYCHOPP", this.getCustomerId(), this.getDocumentNumber());
		if (FormatUtils.isNull(customer)) {
			customer = new Customer();
			customer.setDocument(this.getDocumentNumber());
			customer.setTagId(this.getTagId());
			customer.setName(this.getCustomerName());
			customer.setSource("EASYCHOPP");
			customer.setUniqueId(FormatUtils.randomUuid());
			customer.setActive(true);
		}

		Sale sale = new Sale();
		sale.setCustomer(toCustomer(customer));

		// Add products
		CustomerServiceDao customerServiceDao = new CustomerServiceDao();

		// For every transaction item
		for (Transaction item : this.getTransactions()) {
			// forceUpdate is true only when the match came from the repository lookup by ERP id
			// rather than from the offline list, and it is passed on to fillInvoiceItem.
			boolean forceUpdate = false;
			Product product = null;

			// Try find in the offline product list
			if (!FormatUtils.isEmptyText(item.getFiscalDocument())) {
				product = customerServiceDao.findProductByOfflineId(item.getFiscalDocument());
			}

			// Try find by ERP product id
			if (FormatUtils.isNull(product)) {
				product = repository.findForEdit(item.getErpProductId());
				forceUpdate = true;
			}

			// Product gather
			if (!FormatUtils.isNull(product)) {
				// Without a quantity, the product's unique id is the fiscal document; otherwise it
				// is the transaction document.
				if (FormatUtils.isNull((Object) item.getQuantity())) {
					product.setUniqueId(item.getFiscalDocument());
				} else {
					product.setUniqueId(item.getTransactionDocument());
				}

				sale.getProducts().add(item.fillInvoiceItem(product, forceUpdate));
				continue;
			}

			// Try find in the offline combo list
			Combo combo = null;
			if (!FormatUtils.isEmptyText(item.getFiscalDocument())) {
				combo = customerServiceDao.findComboByOfflineId(item.getFiscalDocument());
			}

			// Resets the flag, which is always true at this point because the product repository
			// lookup ran.
			forceUpdate = false;
			if (FormatUtils.isNull(combo)) {
				combo = comboRepository.findByLookupKey(item.getErpProductId());
				forceUpdate = true;
			}

			// A combo is used only when the transaction also has an ERP product id, even if the
			// combo came from the offline list.
			if (!FormatUtils.isNull(combo) && !FormatUtils.isEmptyText(item.getErpProductId())) {
				sale.getCombos().add(item.fillInvoice(combo));
				continue;
			}

			// Build undefined item
			product = new Product();
			// The code is the integration prefix plus the ERP id, or the product id when the ERP
			// id is null. If both are null, string concatenation appends "null". forceUpdate here
			// reflects whether the combo lookup reached the repository.
			product.setCode("EASYCHOPP" + (item.getErpProductId() == null ? item.getProductId() : item.getErpProductId()));
			product.setName(item.getProductName());
			product.setFlgUnknown(true);
			sale.getProducts().add(item.fillInvoiceItem(product, forceUpdate));
		}

		return sale;
	}

	/**
	 * Copies identity and contact data from the stored customer, but takes the balance from this
	 * payment's credit balance; a null credit balance gives a null balance string.
	 */
	core.invoice.model.Customer toCustomer(Customer local) {
		core.invoice.model.Customer customer = new core.invoice.model.Customer();
		customer.setCustomerId(local.getKey());
		customer.setDocument(local.getDocument());
		customer.setEmail(local.getEmail());
		customer.setName(local.getName());
		customer.setGender(local.getGender());
		customer.setBirthDate(local.getBirthDate());
		customer.setPhone(local.getPhone());
		customer.setBalance(this.getCreditBalance());
		customer.setBalanceValue(this.getCreditBalance() == null ? null : this.getCreditBalance().toString());
		customer.setTagId(local.getTagId());
		// Only an inactive customer that is valid on both sides is left without the update flag.
		if (local.isActive() || !local.isValid() || !customer.isValid()) {
			customer.setNeedsUpdate(true);
		}

		return customer;
	}

	@Override
	public String toJson4() {
		// Uses the same serialization as toJson.
		return this.toJson();
	}

	@Override
	public boolean isValid() {
		// Invalid when neither identifier is usable: an empty document or one over 11 characters,
		// together with an empty tag or one over 20 characters. For example, a 12-character
		// document with an 8-character tag passes. Transactions are then checked until the first
		// one fails; an empty list passes.
		boolean valid = true;

		if ((this.documentNumber == null || this.documentNumber.isEmpty() || this.documentNumber.length() > 11) &&
			(this.tagId == null || this.tagId.isEmpty() || this.tagId.length() > 20)
		) {
			valid = false;
		} else {
			for (Transaction transaction : this.getTransactions()) {
				if (!transaction.isValid()) {
					valid = false;
					break;
				}
			}
		}

		return valid;
	}
}
