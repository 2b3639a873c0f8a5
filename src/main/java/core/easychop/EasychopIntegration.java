package core.easychop;

import app.system.FormatUtils;
import core.model.JsonModel;
import core.data.model.customer.Customer;
import core.data.model.customer.CustomerCredit;
import core.kds.model.DataSource;
import core.kds.model.DateRangeFilter;
import core.kds.model.PageRequest;
import core.kds.model.TextPageFilter;
import core.invoice.model.Payment;
import core.invoice.model.Sale;
import core.order.Order;
import core.order.OrderSheet;
import core.integration3.IntegrationBase;
import core.integration3.IntegrationException;
import core.easychopp.jobs.AddCreditJob;
import core.easychopp.jobs.AddDebitJob;
import core.easychopp.jobs.AddTagJob;
import core.easychopp.jobs.ConfirmSaleJob;
import core.easychopp.jobs.CustomerHistoryJob;
import core.easychopp.jobs.CustomerSyncJob2;
import core.easychopp.jobs.DropConsumptionJob;
import core.easychopp.jobs.DropItemsJob;
import core.easychopp.jobs.DropSaleJob;
import core.easychopp.jobs.FetchPendingSalesJob;
import core.easychopp.jobs.FindSaleJob;
import core.easychopp.jobs.GetCustomerCreditJob;
import core.easychopp.jobs.RemoveTagJob;
import core.easychopp.jobs.StoreCustomerJob;
import core.easychopp.jobs.StoreSaleJob;
import core.loyalty.CardRegistration;
import core.loyalty.CreditPayment;
import core.loyalty.DebitPayment;
import core.loyalty.Transaction;
import core.integration3.tap.ConfigurableIntegration;
import core.integration3.tap.TapOperation;
import core.jobs.api.CustomerStoreJob;
import core.jobs.api.CustomerUpdateJob;
import core.queue.JobSubmitter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * Integration implementation for Easychop/Easychopp.
 *
 * <p>
 * Bridges the integration framework with Easychopp's remote APIs to perform
 * customer and credit operations, sales registration, order handling, and
 * synchronization tasks. This class translates between the integration's domain
 * models and the concrete jobs used to communicate with the upstream system.
 * </p>
 */
public class EasychopIntegration extends IntegrationBase {
	
	/**
	 * Integration identifier used by the platform and configuration system.
	 *
	 * @return the technical name/type of the integration
	 */
	@Override
	public String getType() {
		// This is the type name. Customer store lookups in syncStatus use the literal "EASYCHOPP"
		// instead, so renaming one does not change the other.
		return "Easychop";
	}

	/**
	 * Registers a new customer in the remote Easychop system.
	 *
	 * @param customer customer with details to create in remote system
	 * @return the identifier assigned by the remote system
	 * @throws Exception if the remote call fails or the job reports an error
	 */
	protected String registerCustomer(core.loyalty.Customer customer) throws Exception {
		// Creation and update both go through StoreCustomerJob. The remote id is read only after
		// run returns.
		StoreCustomerJob job = new StoreCustomerJob(getConfig(), customer);
		job.run();
		return job.getIdCliente();
	}

	/**
	 * Stores the customer data in the remote system.
	 */
	protected String syncCustomer(core.loyalty.Customer customer) throws Exception {
		// Identical to registerCustomer.
		StoreCustomerJob job = new StoreCustomerJob(getConfig(), customer);
		job.run();
		return job.getIdCliente();
	}

	/**
	 * Removing a customer in Easychopp is not supported; always throws.
	 */
	protected boolean removeCustomer(core.loyalty.Customer customer) throws Exception {
		// Always throws; no path returns a value.
		throw new IntegrationException("Não é possivel remover o cliente da integração EASYCHOPP.");
	}

	/**
	 * Retrieves current credit status for a customer from the remote system.
	 *
	 * @param customer customer to query
	 * @return the remote customer record (credit information applied)
	 * @throws Exception if remote call fails or job reports an error
	 */
	protected core.loyalty.Customer fetchCustomer(core.loyalty.Customer customer) throws Exception {
		GetCustomerCreditJob job = new GetCustomerCreditJob(getConfig(), customer);
		job.run();
		return job.getCustomer();
	}

	/**
	 * Adds credit for a customer. Iterates over payments found in the
	 * {@link CustomerCredit} and triggers a credit job for each payment. Requires a
	 * valid RFID tag on the customer record.
	 *
	 * @param credit credit instructions and payments
	 * @param customer target customer (must contain a valid tag)
	 * @return true when all credits were applied successfully
	 * @throws Exception if remote operations fail or on validation errors
	 */
	protected boolean addCredit(CustomerCredit credit, core.loyalty.Customer customer) throws Exception {
		// The tag is checked before any remote call, so a missing RFID sends nothing.
		if (customer.getTagId() == null || customer.getTagId().isEmpty()) {
			throw new IntegrationException("É necessário RFID para adicionar crédito pela integração EASYCHOPP.");
		}
		// Payments are sent one at a time in list order. The first failed job stops the loop and
		// returns false, but credits already applied stay applied. An empty payment list returns
		// true without any remote call.
		for (Payment payment : credit.getPayments()) {
			boolean inserted = new AddCreditJob(getConfig(), new CreditPayment().build(credit.getKey(), payment, customer, credit.getDescription()))
					.run();
			if (!inserted)
				return false;
		}
		return true;
	}

	/**
	 * Removes (debits) credit from a customer. Iterates payments in the credit
	 * instructions and executes debit jobs. Requires a valid RFID tag.
	 *
	 * @param credit credit instructions and payments
	 * @param customer target customer (must contain a valid tag)
	 * @return true when all debits were applied successfully
	 * @throws Exception if remote operations fail or on validation errors
	 */
	protected boolean removeCredit(CustomerCredit credit, core.loyalty.Customer customer) throws Exception {
		if (customer.getTagId() == null || customer.getTagId().isEmpty()) {
			throw new IntegrationException("É necessário RFID para remover crédito pela integração EASYCHOPP.");
		}
		// Same ordering and partial-failure behaviour as addCredit: earlier debits are not
		// reversed.
		for (Payment payment : credit.getPayments()) {
			boolean removed = new AddDebitJob(getConfig(), new DebitPayment().build(credit.getKey(), payment, customer, credit.getDescription()))
					.run();
			if (!removed)
				return false;
		}
		return true;
	}

	/**
	 * Sends a charge to the remote system for a given sale.
	 *
	 * @param saleRoot originating sale
	 * @param payment prepared payment model
	 * @return true if the remote job reported success
	 * @throws Exception on remote failures or integration errors
	 */
	protected boolean sendCharge(Sale saleRoot, core.integration3.easychopp.model.Payment payment) throws Exception {
		// Only the payment is sent; saleRoot is not used.
		return new StoreSaleJob(getConfig(), payment).run();
	}

	/**
	 * Sends a charge for an order to the remote system.
	 *
	 * @param rootOrder top-level order
	 * @param childOrder specific child order
	 * @param payment prepared payment model
	 * @return true if the remote job reported success
	 * @throws Exception on remote failures or integration errors
	 */
	protected boolean sendChargeCard(Order rootOrder, OrderSheet childOrder, core.integration3.easychopp.model.Payment payment) throws Exception {
		// Runs the same job as sendCharge; neither order argument is used.
		return new StoreSaleJob(getConfig(), payment).run();
	}

	/**
	 * Registers a completed sale with the remote Easychopp system and confirms it.
	 *
	 * @param customerRecord local customer record (unused here)
	 * @param customer Easychop customer context
	 * @param sale sale details to confirm in remote system
	 * @throws Exception if remote confirmation fails
	 */
	protected void registerSale(Customer customerRecord, core.loyalty.Customer customer, Sale sale) throws Exception {
		// Passes false as the last flag, whereas createPaymentFromSale passes true for the same
		// sale.
		core.integration3.easychopp.model.Payment payment = new core.integration3.easychopp.model.Payment().fillFromSale(sale, customer, getConfig().isPostpaid(), false);
		// The operation returned by requireValidOperation is cast back and confirmed. The boolean
		// from run is discarded, so only an exception from the job reaches the caller.
		new ConfirmSaleJob(getConfig(), (core.integration3.easychopp.model.Payment) requireValidOperation(payment)).run();
	}

	/**
	 * Synchronizes customer data from Easychopp into the local customer store.
	 * <p>
	 * Performs a remote customer sync job to fetch updates since the last
	 * synchronization timestamp provided by status, processes each returned
	 * {@link core.loyalty.Customer}, and updates or creates local records as needed.
	 * Customer merging logic is delegated to
	 * {@link #updateCustomer(Customer, core.loyalty.Customer)}.
	 * </p>
	 *
	 * @param status last synchronization timestamp (milliseconds since epoch) or
	 *            null when performing initial sync
	 * @return total synchronized customers imported/updated
	 * @throws Exception if remote sync fails or local storage operations fail
	 */
	@Override
	public int syncStatus(String status) throws Exception {
		String errorMessage = null;
		List<core.loyalty.Customer> customersSynchronized = new ArrayList<>();
		// A null status starts from epoch 0, fetching every customer. A non-numeric status throws
		// NumberFormatException before any remote call.
		long epochLong = status == null ? 0L : Long.parseLong(status);

		CustomerSyncJob2 job = new CustomerSyncJob2(getConfig(),
				FormatUtils.formatDateTimeSeconds(new Date(epochLong)));

		job.run();

		// An IntegrationException for one customer is logged and the loop continues. Only the last
		// message is rethrown, after all customers are processed, so earlier saves stay. Any other
		// exception ends the loop at once.
		for (core.loyalty.Customer customerRoot : job.getCustomers()) {
			try {
				Customer loadedCustomer = getCustomerStore().findByIntegrationOrDocument("EASYCHOPP", customerRoot.getCustomerId(),
						FormatUtils.digitsOnly(customerRoot.getDocument()));

				// Keeps an RFID tag on one active customer. If another customer holds this tag, it
				// is taken from them first and the change is pushed to "pos".
				if (customerRoot.getTagId() != null) {
					Customer otherCustomer = getCustomerStore().findActiveByRfid(customerRoot.getTagId());
					// A null loadedCustomer means the remote customer is new, so any current
					// holder of the tag is a different customer.
					if (otherCustomer != null
							&& (loadedCustomer == null || !otherCustomer.getKey().equals(loadedCustomer.getKey()))) {
						otherCustomer.setTagId(null);
						getCustomerStore().updateRfid(otherCustomer.getKey(), otherCustomer.getTagId());
						new JobSubmitter(
								new CustomerUpdateJob(otherCustomer.getKey(), otherCustomer.toJson4()),
								"pos");
					}
				}

				if (loadedCustomer != null) {
					// Snapshot taken by a JSON round trip, so the later comparison sees the state
					// before merging.
					Customer oldCustomer = (Customer) new Customer().fromJson2(loadedCustomer.toJson4());
					// The local tag is cleared before merging, so the result holds a tag only if
					// updateCustomer sets one from the remote record.
					loadedCustomer.setTagId(null);
					loadedCustomer = updateCustomer(loadedCustomer, customerRoot);
					// Marked pending before the comparison, so whatever markPending changes also
					// counts as a difference.
					markPending(loadedCustomer);
					// Saved and pushed only when the JSON differs. An unchanged customer is still
					// counted.
					if (!oldCustomer.toJson4().equals(loadedCustomer.toJson4())) {
						getCustomerStore().save(loadedCustomer);
						customersSynchronized.add(customerRoot);
						new JobSubmitter(
								new CustomerUpdateJob(loadedCustomer.getKey(), loadedCustomer.toJson4()),
								"pos");
					} else {
						customersSynchronized.add(customerRoot);
					}
				} else {
					// New customers take their source from the configuration and are pushed with
					// CustomerStoreJob rather than CustomerUpdateJob.
					customerRoot.setSource(getConfig().getSource());
					loadedCustomer = updateCustomer(new Customer(), customerRoot);
					markPending(loadedCustomer);
					getCustomerStore().save(loadedCustomer);
					customersSynchronized.add(customerRoot);
					new JobSubmitter(
							new CustomerStoreJob(loadedCustomer.getKey(), loadedCustomer.toJson4()),
							"pos");
				}
			} catch (IntegrationException excep) {
				excep.printStackTrace();
				errorMessage = excep.getMessage();
			}
		}
		if (errorMessage != null)
			throw new IntegrationException(errorMessage);
		// Counts every processed customer, changed or not. Customers that failed with
		// IntegrationException are left out.
		return customersSynchronized.size();
	}

	/**
	 * Merges remote customer details into a local {@link Customer} entity.
	 *
	 * @param entity local customer entity
	 * @param customer remote customer representation
	 * @return updated local customer entity
	 */
	protected Customer updateCustomer(Customer entity, core.loyalty.Customer customer) {
		return customer.unwrapRecord(entity);
	}

	/**
	 * Converts a local {@link Customer} entity into an Easychop representation.
	 *
	 * @param customer local customer entity
	 * @return Easychop customer model mapped from the entity
	 */
	protected core.loyalty.Customer toLoyaltyCustomer(Customer customer) {
		core.loyalty.Customer loyaltyCustomer = new core.loyalty.Customer();
		return loyaltyCustomer.wrapRecord(customer);
	}

	/**
	 * Converts a prepared payment into a local sale representation using stores for
	 * customers, sales and orders.
	 *
	 * @param payment prepared payment instance
	 * @return constructed {@link Sale} aggregated from the payment and stores
	 */
	protected Sale toSale(core.integration3.easychopp.model.Payment payment) {
		return payment.buildRequest(getCustomerStore(), getSettings(), getSaleStore());
	}

	/**
	 * Creates an {@link core.integration3.easychopp.model.Payment} model from a {@link Sale} and associated
	 * customer context.
	 *
	 * @param sale sale data
	 * @param customer Easychop customer context
	 * @return payment model filled with sale data
	 * @throws Exception when payment construction fails
	 */
	protected core.integration3.easychopp.model.Payment createPaymentFromSale(Sale sale, core.loyalty.Customer customer) throws Exception {
		return new core.integration3.easychopp.model.Payment().fillFromSale(sale, customer, getConfig().isPostpaid(), true);
	}

	/**
	 * Creates an {@link core.integration3.easychopp.model.Payment} model from an {@link OrderSheet} and
	 * associated customer context.
	 *
	 * @param order order data
	 * @param customer Easychop customer context
	 * @return payment model filled with order data
	 * @throws Exception when payment construction fails
	 */
	protected core.integration3.easychopp.model.Payment createPaymentFromOrder(OrderSheet order, core.loyalty.Customer customer) throws Exception {
		return new core.integration3.easychopp.model.Payment().fillFromOrder(order, customer, getConfig().isPostpaid(), true);
	}

	/**
	 * Lists sales for customers described by a {@link PageRequest}. Supports a
	 * single-customer lookup when a text filter is provided, otherwise fetches
	 * pending sales and materializes them in parallel into a list of {@link Sale}
	 * objects.
	 *
	 * @param dataSource pagination and filter information
	 * @return a {@link DataSource} containing the list of sales
	 * @throws Exception if remote fetch or local storage access fails
	 */
	@Override
	protected DataSource listSalesPage(PageRequest dataSource) throws Exception {
		List<Sale> sales = new ArrayList<>();
		TextPageFilter filter = (TextPageFilter) dataSource.getFilter();
		// With no search text, every pending sale is listed; any text switches to a
		// single-customer lookup.
		if (filter == null || filter.getText() == null || filter.getText().isEmpty()) {
			FetchPendingSalesJob job = new FetchPendingSalesJob(getConfig());
			job.run();
			int total = job.getSales().size();
			// Sales are converted in batches of 20. For example, 45 pending sales give 3 batches
			// of 20, 20 and 5. With no pending sales, pages is 0 and no pool is created.
			int limit = 20, pages = (int) Math.ceil((double) total / (double) limit);

			// Called here, on the calling thread, before the worker threads reach these stores
			// through toSale.
			getOrderStore();
			getSaleStore();
			getCustomerStore();

			for (int i = 0; i < pages; i++) {
				List<core.integration3.easychopp.model.Payment> partialPayments = job.getSales().stream().skip(limit * (long) i).limit(limit)
						.collect(Collectors.toList());
				// One thread per sale in the batch, at most 20. A batch is never empty, since
				// pages is derived from the total.
				ExecutorService es = Executors.newFixedThreadPool(partialPayments.size());
				List<Future<Sale>> futures = new ArrayList<>();
				partialPayments.forEach((sale) -> futures.add(es.submit(() -> toSale(sale))));
				// Results are collected in submission order, so sales keep the fetch order. A sale
				// whose conversion fails is logged and left out.
				futures.forEach((it) -> {
					try {
						Sale s = it.get();
						sales.add(s);
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
				// Runs after every future has been waited on.
				es.shutdown();
			}
		} else {
			// The text is lower-cased and trimmed before the lookup. No match throws instead of
			// returning an empty page.
			Customer customerRoot = getCustomerStore().findByDocumentOrRfid(filter.getText().toLowerCase().trim());
			if (customerRoot == null) {
				throw new IntegrationException("Cliente não encontrado.");
			}
			core.loyalty.Customer customer = toLoyaltyCustomer(customerRoot);
			FindSaleJob job = new FindSaleJob(getConfig(), customer);
			job.run();
			// Customer details are copied onto the remote sale before conversion.
			job.getSale().setDocumentNumber(customer.getDocument());
			job.getSale().setCustomerName(customer.getName());
			job.getSale().setTagId(customer.getTagId());
			job.getSale().setCustomerId(customer.getCustomerId());
			sales.add(toSale(job.getSale()));
		}

		// The result is one page holding every sale. perPage and limit both equal the sale count,
		// which may be 0.
		dataSource.setPage(Integer.valueOf(1));
		dataSource.setPerPage(Integer.valueOf(sales.size()));
		dataSource.setLimit(dataSource.getPerPage());
		// Ignores the request's paging and returns the full list. count accepts only a
		// TextPageFilter; any other model fails the cast.
		return new DataSource() {
			@Override
			public List search(PageRequest request) {
				return sales;
			}

			public long count(TextPageFilter t) {
				return sales.size();
			}

			@Override
			public long count(JsonModel t) {
				return count((TextPageFilter) t);
			}
		};
	}

	/**
	 * Lists historical credit transactions for a customer between two dates. A
	 * missing end date defaults to today and a missing start date to one month
	 * before the end date.
	 *
	 * @param customer customer to query history for
	 * @param dataSource pagination and date range filter
	 * @return a {@link DataSource} of {@link CustomerCredit} entries, or
	 *         {@code null} when the end date cannot be parsed
	 * @throws Exception when history fetching fails
	 */
	protected DataSource<CustomerCredit, DateRangeFilter> listSalesByDate(core.loyalty.Customer customer,
			PageRequest<DateRangeFilter> dataSource) throws Exception {
		DateRangeFilter dateFilter = dataSource.getFilter();
		// A fresh filter is used when none is given; it is not stored back on the request.
		if (dateFilter == null) {
			dateFilter = new DateRangeFilter();
		}
		// The end date defaults to today, formatted in UTC.
		if (dateFilter.getDateEnd() == null) {
			String dateString = FormatUtils.formatDateOnlyUtc(new Date(System.currentTimeMillis()));
			dateFilter.setDateEnd(dateString);
		}
		if (dateFilter.getDateStart() == null) {
			Calendar c = Calendar.getInstance();
			// Parsed as a local yyyy-MM-dd date. An end date that does not parse returns null
			// instead of a data source, but this check runs only when the start date is missing.
			Date localOld = FormatUtils.parseDateLocal(dateFilter.getDateEnd(), "yyyy-MM-dd");
			if (localOld == null)
				return null;
			c.setTime(localOld);
			// Calendar clamps the day, so an end date on the 31st starts on the last day of the
			// previous month when that month is shorter.
			c.add(Calendar.MONTH, -1);
			dateFilter.setDateStart(FormatUtils.formatDateOnlyUtc(c.getTime()));
		}
		CustomerHistoryJob job = new CustomerHistoryJob(getConfig(), customer, dateFilter);
		job.run();
		ArrayList<CustomerCredit> result = new ArrayList<>();
		job.getTransactions().forEach((it) -> {
			// Each transaction is turned into a CustomerCredit for this customer, keeping the
			// remote order.
			result.add(it.equalsJson(customer));
		});

		return new DataSource() {
			@Override
			public List search(PageRequest request) {
				return result;
			}

			public long count(DateRangeFilter t) {
				return result.size();
			}

			@Override
			public long count(JsonModel t) {
				return count((DateRangeFilter) t);
			}
		};

	}

	/**
	 * Drops the sale in the remote system when it has a sale reference, otherwise
	 * drops each of its transactions, attaching the given password.
	 *
	 * @param payment payment context
	 * @param password the secret to apply
	 * @return true if remote call succeeded for every transaction or for the sale
	 *         drop
	 * @throws Exception on remote failures
	 */
	protected boolean applyPassword(core.integration3.easychopp.model.Payment payment, String password) throws Exception {
		// With a fiscal document number, the whole sale is dropped in one call. Otherwise, each
		// transaction is dropped separately.
		if (payment.getFiscalDocumentNumber() != null) {
			payment.setObservation(password);
			return new DropSaleJob(getConfig(), payment).run();
		} else {
			boolean result = true;
			Exception ex = null;
			// Every transaction is attempted, even after a failure. An empty list returns true.
			for (Transaction tran : payment.getTransactions()) {
				try {
					tran.setNote(password);
					boolean success = new DropConsumptionJob(getConfig(), tran).run();
					if (!success)
						result = false;
				} catch (Exception e) {
					e.printStackTrace();
					ex = e;
				}
			}
			// The last exception is rethrown after the loop and takes precedence over a false
			// result. Transactions dropped before it stay dropped.
			if (ex != null)
				throw ex;
			return result;
		}
	}

	/**
	 * Drops the items of the payment in the remote system, attaching the given
	 * password.
	 *
	 * @param payment prepared payment
	 * @param password secret to attach
	 * @return true when remote job reports success
	 * @throws Exception on integration errors
	 */
	protected boolean sendPasswordPayment(core.integration3.easychopp.model.Payment payment, String password) throws Exception {
		// Overwrites any existing observation on the payment.
		payment.setObservation(password);
		return new DropItemsJob(getConfig(), payment).run();
	}

	/**
	 * Registers the RFID tag of the provided customer; skipped when the
	 * registration data is invalid.
	 *
	 * @param customer customer to register card for
	 * @return true if card registration succeeded
	 * @throws Exception on remote or validation errors
	 */
	protected boolean syncBeerpassCustomer(core.loyalty.Customer customer) throws Exception {
		CardRegistration registration = new CardRegistration().build(customer, getConfig());
		// Invalid registration data returns false without a remote call.
		if (!registration.isValid())
			return false;
		return new AddTagJob(getConfig(), registration).run();
	}

	/**
	 * Removes the customer's tag and then registers it again; stops when the
	 * removal fails.
	 *
	 * @param customer customer to sync
	 * @return true when sync succeeded, false when the removal failed
	 * @throws Exception on failures during removal or remote sync
	 */
	protected boolean syncCustomerIfValid(core.loyalty.Customer customer) throws Exception {
		// The tag is removed first, and when removal fails nothing is registered. If removal
		// succeeds and registration fails, the tag stays removed.
		if (!validateCustomer(customer))
			return false;
		return syncBeerpassCustomer(customer);
	}

	/**
	 * Removes the customer's tag in the remote system.
	 *
	 * @param customer customer whose tag is removed
	 * @return true when the remote job reports success
	 * @throws Exception when the remote call fails
	 */
	protected boolean validateCustomer(core.loyalty.Customer customer) throws Exception {
		// Runs RemoveTagJob, which changes remote state.
		return new RemoveTagJob(getConfig(), customer).run();
	}

	// Generic integration API, delegating to the Easychop typed methods above.

	@Override
	protected boolean allowRfidRemove(ConfigurableIntegration customer) throws Exception {
		// The remote tag is removed here, not just checked.
		return validateCustomer((core.loyalty.Customer) customer);
	}

	@Override
	protected boolean allowRfidChange(ConfigurableIntegration customer) throws Exception {
		// An RFID change is a removal followed by a new registration.
		return syncCustomerIfValid((core.loyalty.Customer) customer);
	}

	@Override
	protected boolean allowRfidAdd(ConfigurableIntegration customer) throws Exception {
		return syncBeerpassCustomer((core.loyalty.Customer) customer);
	}

	@Override
	protected DataSource pageCredits(ConfigurableIntegration customer, PageRequest dataSource) throws Exception {
		return listSalesByDate((core.loyalty.Customer) customer, dataSource);
	}

	@Override
	protected TapOperation newOrderOperation(OrderSheet order, ConfigurableIntegration customer) throws Exception {
		return createPaymentFromOrder(order, (core.loyalty.Customer) customer);
	}

	@Override
	protected TapOperation newSaleOperation(Sale sale, ConfigurableIntegration customer) throws Exception {
		return createPaymentFromSale(sale, (core.loyalty.Customer) customer);
	}

	@Override
	protected Sale convertToSale(TapOperation payment) throws Exception {
		return toSale((core.integration3.easychopp.model.Payment) payment);
	}

	@Override
	protected ConfigurableIntegration resolveCustomer(Customer customer) throws Exception {
		return toLoyaltyCustomer(customer);
	}

	@Override
	protected Customer mapCustomer(Customer entity, ConfigurableIntegration customer) throws Exception {
		return updateCustomer(entity, (core.loyalty.Customer) customer);
	}

	@Override
	protected void applyConsumption(Customer customerRecord, ConfigurableIntegration customer, Sale sale) throws Exception {
		registerSale(customerRecord, (core.loyalty.Customer) customer, sale);
	}

	@Override
	protected boolean cancelWithReason(TapOperation payment, String password) throws Exception {
		// cancelWithReason drops the payment's items, while cancelRemote below drops the sale or
		// its transactions.
		return sendPasswordPayment((core.integration3.easychopp.model.Payment) payment, password);
	}

	@Override
	protected boolean cancelRemote(TapOperation payment, String password) throws Exception {
		return applyPassword((core.integration3.easychopp.model.Payment) payment, password);
	}

	@Override
	protected boolean attachOrder(Order rootOrder, OrderSheet childOrder, TapOperation payment) throws Exception {
		return sendChargeCard(rootOrder, childOrder, (core.integration3.easychopp.model.Payment) payment);
	}

	@Override
	protected boolean attachSale(Sale saleRoot, TapOperation payment) throws Exception {
		return sendCharge(saleRoot, (core.integration3.easychopp.model.Payment) payment);
	}

	@Override
	protected boolean removeCredit(CustomerCredit credit, ConfigurableIntegration customer) throws Exception {
		// The cast selects the protected loyalty Customer overload; without it, this call would
		// recurse into itself.
		return removeCredit(credit, (core.loyalty.Customer) customer);
	}

	@Override
	protected boolean addCredit(CustomerCredit credit, ConfigurableIntegration customer) throws Exception {
		return addCredit(credit, (core.loyalty.Customer) customer);
	}

	@Override
	protected ConfigurableIntegration resolveBaseEntity(ConfigurableIntegration customer) throws Exception {
		// Fetches the remote credit record for the customer.
		return fetchCustomer((core.loyalty.Customer) customer);
	}

	@Override
	protected boolean removeRemote(ConfigurableIntegration customer) throws Exception {
		return removeCustomer((core.loyalty.Customer) customer);
	}

	@Override
	protected String resolveRemoteKey(ConfigurableIntegration customer) throws Exception {
		// Resolving the remote key stores the customer remotely through StoreCustomerJob.
		return syncCustomer((core.loyalty.Customer) customer);
	}

	@Override
	protected String registerExternal(ConfigurableIntegration customer) throws Exception {
		return registerCustomer((core.loyalty.Customer) customer);
	}
}
