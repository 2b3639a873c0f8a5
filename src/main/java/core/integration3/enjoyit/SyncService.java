package core.integration3.enjoyit;

import core.data.model.Filter;
import core.data.model.customer.Customer;
import core.data.model.customer.CustomerCredit;
import core.kds.model.DataSource;
import core.kds.model.DateRangeFilter;
import core.kds.model.PageRequest;
import core.kds.model.SaleFilter;
import core.kds.model.TextPageFilter;
import core.invoice.model.Sale;
import core.data.model.sale.SaleCustomer;
import core.data.model.sale.SalePayment;
import core.data.mongo.CacheConsumptionDao;
import core.integration3.IntegrationBase;
import core.integration3.tap.ConfigurableIntegration;
import core.integration3.tap.TapOperation;
import core.consumption.model.Account;
import core.consumption.model.ConsumptionItem;
import core.integration3.enjoyit.model.CreditEntry;
import core.integration3.enjoyit.model.EnjoyitCustomer;
import core.integration3.enjoyit.model.HistoryItem;
import core.enjoy.request.CheckoutRequest;
import core.enjoy.request.ConsumptionListRequest;
import core.enjoy.request.CreditUpdateRequest;
import core.enjoy.request.CustomerBalanceRequest;
import core.enjoy.request.CustomerHistoryRequest;
import core.enjoy.request.CustomerSyncRequest;
import core.enjoy.request.DestroySaleRequest;
import core.enjoy.request.ResetCustomerRequest;
import core.enjoy.request.SearchConsumptionRequest;
import core.enjoy.request.StoreCustomerRequest;
import core.enjoy.request.StoreSaleRequest;
import core.enjoy.request.UpdateCustomerRequest;
import core.enjoy.request.UpdateRfidRequest;
import app.system.FormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Enjoy.it integration
 */
public class SyncService extends IntegrationBase {

	@Override
	public String getType() {
		return "Enjoy.it";
	}

	/**
	 * @see CustomerSyncRequest
	 */
	@Override
	public int syncStatus(String lastCheck) throws Exception {
		if (FormatUtils.isZeroDecimal(FormatUtils.parseDecimalOrZero(lastCheck))) {
			recordCount = countRecords();
		} else if (!countingActive) {
			new Thread(() -> {
				try {
					countingActive = true;
					recordCount = countRecords();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					new Thread(() -> {
						FormatUtils.sleepMinutes(5);
						countingActive = false;
					}).start();
				}
			}).start();
		}

		return recordCount;
	}

	private int countRecords() throws Exception {
		return this.filterRecords(((CustomerSyncRequest) registerExternal(new CustomerSyncRequest())).getCustomers()).size();
	}

	@Override
	protected List listPayments(ConfigurableIntegration integration, DateRangeFilter data) throws Exception {
		return this.listPayments((EnjoyitCustomer) integration, data);
	}

	protected List<CustomerCredit> listPayments(EnjoyitCustomer customer, DateRangeFilter data) throws Exception {
		CustomerHistoryRequest historyResponse = registerExternal(new CustomerHistoryRequest(data, customer));
		// Credit Movements
		CustomerHistoryRequest customerHistory = this.registerExternal(new CustomerHistoryRequest(data, customer));
		List<CustomerCredit> payments = new ArrayList<>();
		for (HistoryItem item : customerHistory.getMovements()) {
			if (!item.isReversed()) {
				CustomerCredit credit = item.toMovement(customer);
				payments.add(credit);
			}
		}

		return payments;
	}

	/**
	 * @see DestroySaleRequest
	 */
	@Override
	public boolean queueOperationFor(TapOperation operation, String op) throws Exception {
		return queueOperationFor((Account) operation, op);
	}

	@Override
	protected boolean dispatchBatch(TapOperation operation) throws Exception {
		return this.dispatchBatch((Account) operation);
	}

	@Override
	protected boolean settleOrder(ConfigurableIntegration integration, Sale invoice) throws Exception {
		return this.settleOrder((EnjoyitCustomer) integration, invoice);
	}

	@Override
	protected void syncSafely(ConfigurableIntegration integration) {
		this.syncSafely((EnjoyitCustomer) integration);
	}

	@Override
	protected boolean processItems(CustomerCredit credit, ConfigurableIntegration integration) throws Exception {
		return this.processItems(credit, (EnjoyitCustomer) integration);
	}

	@Override
	protected ConfigurableIntegration refreshBalance(ConfigurableIntegration integration) throws Exception {
		return this.refreshBalance((EnjoyitCustomer) integration);
	}

	@Override
	protected String reconcileTag(ConfigurableIntegration integration, ConfigurableIntegration customer) throws Exception {
		return this.reconcileTag((EnjoyitCustomer) integration, (EnjoyitCustomer) customer);
	}

	protected String reconcileTag(EnjoyitCustomer searchData, EnjoyitCustomer customer) throws Exception {
		// Account already linked to a tag
		if (!FormatUtils.isEmptyText(searchData.getLabel2())) {
			// Consult account balance by tag
			searchData = refreshBalance(searchData);
			customer.setBalance(searchData.getBalanceValue());
		}

		// The tag cannot be removed while the customer still has a balance
		if (
			!FormatUtils.isZeroDouble(customer.getFallbackValue()) &&
				FormatUtils.isEmptyText(customer.getLabel2())
		) {
			throw newError(
				"É necessário que o saldo do cliente esteja zerado para remover o RFID na integração"
			);
		}

		// Create the account if not exists
		if (
			FormatUtils.isEmptyText(searchData.getLabel2()) &&
				!FormatUtils.isEmptyText(customer.getLabel2())
		) {
			// Create or update customer register
			registerExternal(new StoreCustomerRequest(customer));
			registerExternal(new CustomerBalanceRequest(customer));
		} else if (
		// Remove tag id association
			FormatUtils.isEmptyText(customer.getLabel2()) &&
				!FormatUtils.isEmptyText(searchData.getLabel2())) {
			// Close the account
			registerExternal(new CheckoutRequest(searchData));
		} else if (
		// Update external account tag
			!FormatUtils.isEmptyText(searchData.getLabel2()) &&
				!FormatUtils.isEmptyText(customer.getLabel2())
		) {
			//  Update the account rfid
			if (!searchData.getLabel2().equalsIgnoreCase(customer.getLabel2())) {
				registerExternal(new UpdateRfidRequest(searchData, customer));
			}

			// Perform the customer attributes update
			registerExternal(new UpdateCustomerRequest(customer));
			registerExternal(new CustomerBalanceRequest(customer));
		}

		return customer.getKey();
	}

	@Override
	public String runPipeline(ConfigurableIntegration integration) throws Exception {
		return this.runPipeline((EnjoyitCustomer) integration);
	}

	public String runPipeline(EnjoyitCustomer customer) throws Exception {
		this.registerExternal(new StoreCustomerRequest(customer));
		this.registerExternal(new CustomerBalanceRequest(customer));
		return customer.getKey();
	}

	protected EnjoyitCustomer refreshBalance(EnjoyitCustomer customer) throws Exception {
		registerExternal(new CustomerBalanceRequest(customer));
		FormatUtils.sleepSeconds(1);
		registerExternal(new CustomerBalanceRequest(customer));
		return customer;
	}

	protected boolean processItems(CustomerCredit credit, EnjoyitCustomer customer) throws Exception {
		for (SalePayment payment : credit.getPayments()) {
			CreditEntry entry = new CreditEntry(credit, payment, customer);

			if (
				!confirmSale(new CreditUpdateRequest(customer, entry))
			) {
				return false;
			}
		}

		return true;
	}

	protected boolean settleOrder(EnjoyitCustomer customer, Sale inv) throws Exception {
		customer = refreshBalance(customer);
		if (FormatUtils.isZeroDouble(customer.getFallbackValue())) {
			registerExternal(new CheckoutRequest(customer));
		} else {
			// Remove the current RFID discount or set zero balance
			registerExternal(new ResetCustomerRequest(customer));
			return false;
		}

		return true;
	}

	protected boolean dispatchBatch(Account account) throws Exception {
		return confirmSale(new StoreSaleRequest(account));
	}

	public boolean queueOperationFor(Account account, String op) throws Exception {
		return this.confirmSale(
			new DestroySaleRequest(account)
		);
	}

	public Sale fetchSale(EnjoyitCustomer customer) throws Exception {
		CacheConsumptionDao cacheConsumptionDao = new CacheConsumptionDao();
		registerExternal(new CustomerBalanceRequest(customer));
		Account search = new Account()
			.withSettings(getConfig())
			.withCustomerKey(customer.getCustomerKey());

		TextPageFilter data = new TextPageFilter();
		data.setText(customer.getLabel2());
		// Without a tag there is nothing to search
		if (FormatUtils.isEmptyText(data.getText())) {
			cacheConsumptionDao.delete(toSale(search));
			return null;
		}

		search.getTransactions().addAll(this.findPendingItems(data));
		Sale sale = toSale(search);
		if (search.getTransactions().isEmpty()) {
			cacheConsumptionDao.delete(sale);
			return null;
		}

		cacheConsumptionDao.saveSale(sale);
		return sale;
	}

	public List<Account> filterTransactions(TextPageFilter filter) throws Exception {
		String tag = FormatUtils.isNull(filter) ? null : FormatUtils.trimToNull(filter.getText());
		return ((ConsumptionListRequest) registerExternal(new ConsumptionListRequest(filter)))
			.getSales().stream().filter(x -> {
				// Without a filter text every account is kept
				if (FormatUtils.isEmptyText(tag)) {
					return true;
				}

				// Match the account tag or consumer reference
				return tag.equalsIgnoreCase(x.getTag()) || tag.equalsIgnoreCase(x.getConsumerReference());
			}).collect(Collectors.toList());
	}

	/**
	 * Find the open consumption items of the filtered account.
	 *
	 * @param filter The search filter
	 * @return The adjustment items that are not reversed
	 * @throws Exception When the request fails
	 */
	public List<ConsumptionItem> findPendingItems(TextPageFilter filter) throws Exception {
		return ((SearchConsumptionRequest) registerExternal(new SearchConsumptionRequest(
				filter)))
			.getTransactions().stream().filter(x -> {
				// Only open sales
				return x.isAdjustment() && !x.isReversed();
			}).collect(Collectors.toList());
	}

	protected void syncSafely(EnjoyitCustomer customer) {
		try {
			fetchSale(customer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetch the accounts from the external service and refresh the consumption cache
	 */
	public List<Sale> fetchSales(TextPageFilter data) throws Exception {
		boolean ignoreCache = FormatUtils.isBlankText(data.getText());
		CacheConsumptionDao cacheConsumptionDao = new CacheConsumptionDao();
		List<Sale> sales = mapItems(filterTransactions(data), item -> {
			data.setText(item.getTag());

			// Account without tag: drop it from the cache
			if (FormatUtils.isEmptyText(data.getText())) {
				cacheConsumptionDao.delete(toSale(item));
				return null;
			}

			try {
				// Load the open consumption items of the account
				item.getTransactions().addAll(findPendingItems(data));
			} catch (Exception e) {
				cacheConsumptionDao.delete(toSale(item));
				return null;
			}

			Sale sale = toSale(item);
			if (item.getTransactions().isEmpty()) {
				cacheConsumptionDao.delete(sale);
				return null;
			}

			return sale;
		});

		if (ignoreCache) {
			cacheConsumptionDao.notDeleted();
		}

		for (Sale sale : sales) {
			if (!FormatUtils.isNull(sale)) {
				cacheConsumptionDao.saveSale(sale);
			}
		}

		return sales;
	}

	@Override
	protected DataSource fetchPage(PageRequest request) throws Exception {
		syncStatus(String.valueOf(new Date().getTime()));
		TextPageFilter filter = FormatUtils.isNull(request.getFilter()) ? new TextPageFilter() : (TextPageFilter) request.getFilter();
		SaleFilter query = new SaleFilter();
		CacheConsumptionDao cacheConsumptionDao = new CacheConsumptionDao();

		long total = cacheConsumptionDao.countByFilter(query);
		List<Sale> sales = null;
		if (!filter.isIgnoreCache() && FormatUtils.isBlankText(filter.getText())) {
			if (total > 0) {
				// Cache loaded: refresh it in background from the first page
				if (request.getPage() == 1 && !syncActive) {
					new Thread(() -> {
						try {
							syncActive = true;
							fetchSales(filter);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							new Thread(() -> {
								FormatUtils.sleepMinutes(2);
								syncActive = false;
							}).start();
						}
					}).start();
				}
			} else {
				// Empty cache: load it before reading
				syncActive = true;
				try {
					fetchSales(filter);
				} finally {
					syncActive = false;
				}
			}
		} else {
			sales = fetchSales(filter);
			total = sales.size();
		}

		// Get and fill local data
		if (FormatUtils.isNull(sales)) {
			sales = cacheConsumptionDao.findSales(request.getPage(), request.getPerPage(), request.getLimit(), query, "createdAt", 1);
			for (Sale invoice : sales) {
				SaleCustomer external = invoice.getCustomer();
				if (
					FormatUtils.isNull(external) ||
					FormatUtils.isEmptyText(external.getCustomerId())
				)
				{
					continue;
				}

				Customer local = customerRepository()
					.findById(external.getCustomerId());

				if (FormatUtils.isNull(local)) {
					// Entity was removed
					continue;
				}

				external.setCustomerId(local.getKey());
				external.setDocument(local.getDocument());
				external.setEmail(local.getEmail());
				external.setName(local.getName());
				external.setGender(local.getGender());
				external.setBirthDate(local.getBirthDate());
				external.setPhone(local.getPhone());
				external.setTagId(local.getTagId());
				if (
					!local.isActive() &&
						local.isValid() &&
						external.isValid()
				) {
					continue;
				}

				external.setNeedsUpdate(true);
			}
		}

		List<Sale> finalList = sales;
		long finalTotal = total;
		return new DataSource() {
			@Override
			public List list(PageRequest request)
			{
				return finalList;
			}

			public long countFiltered(TextPageFilter filter)
			{
				return finalTotal;
			}

			@Override
			public long count(Filter baseFilter)
			{
				return countFiltered((TextPageFilter) baseFilter);
			}
		};
	}

	private static boolean countingActive;
	private static boolean syncActive;
	private static int recordCount = 0;
}
