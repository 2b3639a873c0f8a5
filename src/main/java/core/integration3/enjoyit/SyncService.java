/*
 * Connects local customers, credits and consumption to an external consumption service through
 * request objects run by the base class's prepareApiJob and runApiJob. Customer changes become
 * store, balance, tag-update, checkout or reset requests, depending on whether the remote and
 * local records carry a tag in label2. Open accounts are fetched, filtered by tag, loaded with
 * their non-reversed adjustment items and mirrored into a local consumption cache, which
 * listSalesPage pages through. Static flags shared by all instances throttle the background record
 * counts and cache refreshes.
 */
package core.integration3.enjoyit;

import core.model.JsonModel;
import core.data.model.customer.Customer;
import core.data.model.customer.CustomerCredit;
import core.kds.model.DataSource;
import core.kds.model.DateRangeFilter;
import core.kds.model.PageRequest;
import core.kds.model.SaleFilter;
import core.kds.model.TextPageFilter;
import core.invoice.model.Sale;
import core.invoice.model.Payment;
import core.data.mongo.CacheConsumptionDao;
import core.integration3.IntegrationBase;
import core.integration3.tap.ConfigurableIntegration;
import core.integration3.tap.TapOperation;
import core.consumption.model.Account;
import core.consumption.model.ConsumptionItem;
import core.consumption.model.Transaction;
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
public class SyncService extends IntegrationBase<core.consumption.model.Customer, Account> {

	@Override
	public String getType() {
		return "Enjoy.it";
	}

	/**
	 * @see CustomerSyncRequest
	 */
	@Override
	public int syncStatus(String lastCheck) throws Exception {
		// A zero or unparsable lastCheck counts synchronously. Otherwise a background count starts
		// if none is flagged as running, and the previously stored count is returned at once. The
		// flag stays set for five minutes after a count ends, so repeated calls in that window
		// reuse the old number.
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
					// The delayed reset runs on its own thread, so the counting thread can finish
					// without waiting.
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
		// Only customers that pass filterValidCustomers are counted.
		return this.filterValidCustomers(((CustomerSyncRequest) prepareApiJob(new CustomerSyncRequest())).getCustomers()).size();
	}

	/**
	 * Each non-reversed movement in the customer's history for the date range becomes one credit;
	 * reversed movements are skipped.
	 */
	protected List<CustomerCredit> findCredits(core.consumption.model.Customer customer, DateRangeFilter data) throws Exception {
		CustomerHistoryRequest historyResponse = prepareApiJob(new CustomerHistoryRequest(data, customer));
		// Credit Movements
		CustomerHistoryRequest customerHistory = this.prepareApiJob(new CustomerHistoryRequest(data, customer));
		List<CustomerCredit> payments = new ArrayList<>();
		for (Transaction item : customerHistory.getMovements()) {
			if (!item.isReversed()) {
				CustomerCredit credit = item.toMovement(customer);
				payments.add(credit);
			}
		}

		return payments;
	}

	/**
	 * Chooses the remote action by comparing the remote tag in searchData with the local one.
	 * Remote without a tag and local with one stores the customer and sends its balance; local
	 * without a tag and remote with one checks the account out; both tagged updates the RFID when
	 * the tags differ case-insensitively, then the attributes and balance; neither tagged sends
	 * nothing. Returns the local key.
	 */
	protected String updateRemoteCustomer(core.consumption.model.Customer searchData, core.consumption.model.Customer customer) throws Exception {
		// Account already linked to a tag
		if (!FormatUtils.isEmptyText(searchData.getLabel2())) {
			// Consult account balance by tag
			searchData = resolveBaseEntity(searchData);
			// The refreshed remote balance is copied onto the customer before the zero-balance
			// check below.
			customer.setBalance(searchData.getBalanceValue());
		}

		// The tag cannot be removed while the customer still has a balance
		if (
			!FormatUtils.isZeroDouble(customer.getFallbackValue()) &&
				FormatUtils.isEmptyText(customer.getLabel2())
		) {
			// Thrown before any request is sent whenever the fallback value is non-zero and the
			// local tag is empty.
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
			prepareApiJob(new StoreCustomerRequest(customer));
			prepareApiJob(new CustomerBalanceRequest(customer));
		} else if (
		// Remove tag id association
			FormatUtils.isEmptyText(customer.getLabel2()) &&
				!FormatUtils.isEmptyText(searchData.getLabel2())) {
			// Close the account
			prepareApiJob(new CheckoutRequest(searchData));
		} else if (
		// Update external account tag
			!FormatUtils.isEmptyText(searchData.getLabel2()) &&
				!FormatUtils.isEmptyText(customer.getLabel2())
		) {
			//  Update the account rfid
			if (!searchData.getLabel2().equalsIgnoreCase(customer.getLabel2())) {
				prepareApiJob(new UpdateRfidRequest(searchData, customer));
			}

			// Perform the customer attributes update
			prepareApiJob(new UpdateCustomerRequest(customer));
			prepareApiJob(new CustomerBalanceRequest(customer));
		}

		return customer.getKey();
	}

	public String registerExternal(core.consumption.model.Customer customer) throws Exception {
		this.prepareApiJob(new StoreCustomerRequest(customer));
		this.prepareApiJob(new CustomerBalanceRequest(customer));
		return customer.getKey();
	}

	/**
	 * Sends the balance request twice, one second apart, and returns the same object it received.
	 */
	protected core.consumption.model.Customer resolveBaseEntity(core.consumption.model.Customer customer) throws Exception {
		prepareApiJob(new CustomerBalanceRequest(customer));
		FormatUtils.sleepSeconds(1);
		prepareApiJob(new CustomerBalanceRequest(customer));
		return customer;
	}

	/**
	 * Sends one request per payment and stops at the first failure; payments already sent are not
	 * undone. An empty payment list returns true.
	 */
	protected boolean applyCredit(CustomerCredit credit, core.consumption.model.Customer customer) throws Exception {
		for (Payment payment : credit.getPayments()) {
			core.consumption.model.Payment entry = new core.consumption.model.Payment(credit, payment, customer);

			if (
				!runApiJob(new CreditUpdateRequest(customer, entry))
			) {
				return false;
			}
		}

		return true;
	}

	/**
	 * After refreshing the balance, a zero fallback value checks the account out and allows
	 * consumption; a non-zero value sends a reset and refuses.
	 */
	protected boolean canConsume(core.consumption.model.Customer customer, Sale inv) throws Exception {
		customer = resolveBaseEntity(customer);
		if (FormatUtils.isZeroDouble(customer.getFallbackValue())) {
			prepareApiJob(new CheckoutRequest(customer));
		} else {
			// Remove the current RFID discount or set zero balance
			prepareApiJob(new ResetCustomerRequest(customer));
			return false;
		}

		return true;
	}

	protected boolean canAttach(Account account) throws Exception {
		return runApiJob(new StoreSaleRequest(account));
	}

	/**
	 * @see DestroySaleRequest
	 */
	public boolean cancelRemote(Account account, String op) throws Exception {
		return this.runApiJob(
			new DestroySaleRequest(account)
		);
	}

	/**
	 * Refreshes the balance, then searches the open items by tag. With no tag or no items, the
	 * account's cached sale is deleted and null is returned; otherwise the sale is saved to the
	 * cache and returned.
	 */
	public Sale fetchSale(core.consumption.model.Customer customer) throws Exception {
		CacheConsumptionDao cacheConsumptionDao = new CacheConsumptionDao();
		prepareApiJob(new CustomerBalanceRequest(customer));
		Account search = new Account().setSettings(getConfig());
		search.setUserId(customer.getKey());

		TextPageFilter data = new TextPageFilter();
		data.setText(customer.getLabel2());
		// Without a tag there is nothing to search
		if (FormatUtils.isEmptyText(data.getText())) {
			cacheConsumptionDao.delete(convertToSale(search));
			return null;
		}

		search.getTransactions().addAll(this.findPendingItems(data));
		Sale sale = convertToSale(search);
		if (search.getTransactions().isEmpty()) {
			cacheConsumptionDao.delete(sale);
			return null;
		}

		cacheConsumptionDao.saveSale(sale);
		return sale;
	}

	public List<Account> filterTransactions(TextPageFilter filter) throws Exception {
		// A null filter or blank text gives a null tag, which keeps every account.
		String tag = FormatUtils.isNull(filter) ? null : FormatUtils.trimToNull(filter.getText());
		return ((ConsumptionListRequest) prepareApiJob(new ConsumptionListRequest(filter)))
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
		return ((SearchConsumptionRequest) prepareApiJob(new SearchConsumptionRequest(
				filter)))
			.getTransactions().stream().filter(x -> {
				// Only open sales
				return x.isAdjustment() && !x.isReversed();
			}).collect(Collectors.toList());
	}

	/**
	 * Errors are printed and swallowed, so a failed fetch does not fail the sync that called this.
	 */
	protected void afterSync(core.consumption.model.Customer customer) {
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
		// Only a full, unfiltered fetch calls notDeleted on the cache after mapping.
		boolean ignoreCache = FormatUtils.isBlankText(data.getText());
		CacheConsumptionDao cacheConsumptionDao = new CacheConsumptionDao();
		List<Sale> sales = mapSalesParallel(filterTransactions(data), item -> {
			TextPageFilter itemFilter = new TextPageFilter();
			itemFilter.setText(item.getTag());

			// Account without tag: drop it from the cache
			if (FormatUtils.isEmptyText(itemFilter.getText())) {
				cacheConsumptionDao.delete(convertToSale(item));
				return null;
			}

			try {
				// Load the open consumption items of the account
				item.getTransactions().addAll(findPendingItems(itemFilter));
			} catch (Exception e) {
				// A failed item search removes only that account from the cache instead of failing
				// the whole fetch.
				cacheConsumptionDao.delete(convertToSale(item));
				return null;
			}

			Sale sale = convertToSale(item);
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
			// Accounts the mapper dropped come back as null and are skipped here.
			if (!FormatUtils.isNull(sale)) {
				cacheConsumptionDao.saveSale(sale);
			}
		}

		return sales;
	}

	@Override
	protected DataSource listSalesPage(PageRequest request) throws Exception {
		// The current time is never zero, so this always takes the background counting path.
		syncStatus(String.valueOf(new Date().getTime()));
		TextPageFilter filter = FormatUtils.isNull(request.getFilter()) ? new TextPageFilter() : (TextPageFilter) request.getFilter();
		SaleFilter query = new SaleFilter();
		CacheConsumptionDao cacheConsumptionDao = new CacheConsumptionDao();

		long total = cacheConsumptionDao.countByFilter(query);
		List<Sale> sales = null;
		// With no text and no ignoreCache, the page is read from the cache: a non-empty cache
		// starts a background refresh on page 1 when none is flagged, and an empty cache is loaded
		// synchronously first. Otherwise the service is queried directly, and the total is the
		// number fetched.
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
								// The flag stays set for two minutes after a refresh, so at most
								// one refresh starts in that window.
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
					// The flag is cleared even if the load throws, so later calls can still load
					// the cache.
					syncActive = false;
				}
			}
		} else {
			sales = fetchSales(filter);
			total = sales.size();
		}

		// Get and fill local data
		if (FormatUtils.isNull(sales)) {
			// Reached only on the cache path. The empty SaleFilter means the total counts the
			// whole cache, and rows are ordered on createdAt with direction 1.
			sales = cacheConsumptionDao.findSales(request.getPage(), request.getPerPage(), request.getLimit(), query, "createdAt", 1);
			for (Sale invoice : sales) {
				core.invoice.model.Customer external = invoice.getCustomer();
				if (
					FormatUtils.isNull(external) ||
					FormatUtils.isEmptyText(external.getCustomerId())
				)
				{
					continue;
				}

				// Each cached customer is refreshed from the local store; entries without an id or
				// with no local match are left as cached.
				Customer local = getCustomerStore()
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
				// Only an inactive customer that is valid on both sides skips the update flag.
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
		// The returned source ignores the request and filter it is given and always answers with
		// the page and total computed above.
		return new DataSource() {
			@Override
			public List search(PageRequest request)
			{
				return finalList;
			}

			public long countFiltered(TextPageFilter filter)
			{
				return finalTotal;
			}

			@Override
			public long count(JsonModel baseFilter)
			{
				return countFiltered((TextPageFilter) baseFilter);
			}
		};
	}

	/**
	 * Static, so the throttling is shared by every instance of this service.
	 */
	private static boolean countingActive;
	private static boolean syncActive;
	private static int recordCount = 0;
}
