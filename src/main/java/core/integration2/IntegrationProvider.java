package core.integration2;

import app.system.FormatUtils;
import core.data.mongo.AppSessionDao;
import core.integration.order.ThirdPartyOrderSync;
import core.invoice.model.Payment;
import core.invoice.model.Sale;
import core.invoice.model.SaleItem;
import exceptions.ValidationException;
import functional.Callback;
import tef.TefManager;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Integrations reached through the integrations gateway, by the name the terminal settings give them.
 */
public enum IntegrationProvider {

	MIXUE("Mixue", ThirdPartyOrderSync::getInstance, Capability.ASYNC_SALE_NOTIFY, Capability.SALE_ACTION),
	BONUS("Bônus", BonusIntegration::getInstance),
	TODO_CARTOES("Todo Cartões", null, Capability.GIFT_CARD, Capability.PAYMENT),
	PAYGO("PayGo", LocalTefIntegration::new, Capability.PAYMENT),
	SITEF("SiTef", LocalTefIntegration::new, Capability.PAYMENT);

	private static final Logger log = LoggerFactory.getLogger("integration");

	private final String description;
	private final Supplier<BaseIntegration> factory;
	private final List<Capability> capabilities;

	IntegrationProvider(String description, Supplier<BaseIntegration> factory, Capability... capabilities) {
		this.description = description;
		this.factory = factory;
		this.capabilities = Arrays.asList(capabilities);
	}

	public String getDescription() {
		return description;
	}

	public List<Capability> getCapabilities() {
		return capabilities;
	}

	public static IntegrationProvider fromName(String name) {
		for (IntegrationProvider provider : values()) {
			if (provider.name().equalsIgnoreCase(name)) {
				return provider;
			}
		}
		return null;
	}

	/**
	 * Whether the terminal settings hold this integration.
	 */
	public boolean isEnabled() {
		return !FormatUtils.isNull(new AppSessionDao().findItemByName(name()));
	}

	private BaseIntegration create() {
		if (FormatUtils.isNull(factory)) {
			return null;
		}
		BaseIntegration integration = factory.get();
		integration.setIntegration(this);
		return integration;
	}

	private static <T> T find(String name, Class<T> type) {
		IntegrationProvider provider = fromName(name);
		BaseIntegration integration = FormatUtils.isNull(provider) ? null : provider.create();
		return type.isInstance(integration) ? type.cast(integration) : null;
	}

	private static <T> T require(String name, Class<T> type) throws ValidationException {
		T integration = find(name, type);
		if (FormatUtils.isNull(integration)) {
			throw new ValidationException("Integração (" + name + ") não suportada.");
		}
		return integration;
	}

	public static BaseIntegration getIntegration(String name) throws ValidationException {
		return require(name, BaseIntegration.class);
	}

	public static TefIntegration getTefIntegration(String name) throws ValidationException {
		// crédito, débito e voucher vão ao TEF local, no gateway do tef.properties
		JSONObject config = Arrays.asList("CREDIT", "DEBIT", "VOUCHER").contains(name) ? TefManager.getInstance().loadConfig() : null;
		return require(FormatUtils.isNull(config) ? name : config.getString("gateway"), TefIntegration.class);
	}

	public static BarcodeIntegration getBarcodeIntegration(String name) throws ValidationException {
		return require(name, BarcodeIntegration.class);
	}

	public static SaleActionIntegration getSaleActionIntegration(String name) throws ValidationException {
		return require(name, SaleActionIntegration.class);
	}

	public static boolean notifySale(String name, Sale sale) throws Exception {
		return require(name, SaleActionIntegration.class).notify(sale);
	}

	/**
	 * Hands the sale to every enabled integration that follows sales, in its own thread.
	 */
	public static void notifySalesAsync(Sale sale) {
		new Thread(() -> {
			try {
				forEachEnabled(SaleNotifier.class, notifier -> notifier.send(sale));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}).start();
	}

	public static void confirmSale(Sale sale) throws Exception {
		forEachEnabled(SaleIntegration.class, integration -> integration.confirmSale(sale));
	}

	public static void cancelSale(Sale sale) throws Exception {
		forEachEnabled(SaleIntegration.class, integration -> integration.cancelSale(sale));
	}

	public static SaleItem preAuthorizeGiftCard(Sale sale, SaleItem item) throws Exception {
		return require(item.getCardSource(), CardIntegration.class).preAuthorizeGiftCard(sale, item);
	}

	public static void activateGiftCard(Sale sale, SaleItem item) throws Exception {
		ifSupported(item.getCardSource(), integration -> integration.activateGiftCard(sale, item));
	}

	public static void cancelGiftCard(Sale sale, SaleItem item) throws Exception {
		ifSupported(item.getCardSource(), integration -> integration.cancelGiftCard(sale, item));
	}

	public static Payment preRedeemPayment(Sale sale, Payment payment) throws Exception {
		return require(payment.getMethod(), CardIntegration.class).preRedeemPayment(sale, payment);
	}

	public static void redeemPayment(Sale sale, Payment payment) throws Exception {
		ifSupported(payment.getMethod(), integration -> integration.redeemPayment(sale, payment));
	}

	public static void cancelPayment(Sale sale, Payment payment) throws Exception {
		ifSupported(payment.getMethod(), integration -> integration.cancelPayment(sale, payment));
	}

	private static <T> void forEachEnabled(Class<T> type, Callback<T> action) throws Exception {
		for (IntegrationProvider provider : values()) {
			BaseIntegration integration = provider.isEnabled() ? provider.create() : null;
			if (type.isInstance(integration)) {
				action.accept(type.cast(integration));
			}
		}
	}

	// Cards of a source that no integration here serves are left as they are
	private static void ifSupported(String name, Callback<CardIntegration> action) throws Exception {
		CardIntegration integration = find(name, CardIntegration.class);
		if (!FormatUtils.isNull(integration)) {
			action.accept(integration);
		}
	}
}
