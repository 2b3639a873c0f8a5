/*
 * Converts marketplace order JSON into Sale records and sends Sale status changes back to the
 * marketplace's HTTP API, building on the request and status handling inherited from
 * PedeProntoIntegration. getInstance5 creates one shared instance and starts it once, and the
 * class reports a 40-second interval. fillOrder adds an optional numeric validation code.
 * fillTotals rebuilds totals, discounts and payments, splitting each amount by whether the
 * marketplace or the store bears it. applyStatusWithData maps a status to a POST endpoint, sends
 * any prerequisite status first, then records the status locally through applyStatus.
 */
package core.integration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import core.data.mongo.SaleDao;
import core.invoice.model.Sale;

import app.system.FormatUtils;
import app.system.JsonUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class DiDiFoodIntegration extends PedeProntoIntegration {

	/**
	 * Lazily created shared instance, assigned only inside the synchronized block of getInstance5.
	 */
	private static DiDiFoodIntegration instance;

	public DiDiFoodIntegration(String authenticationPath, String pollingPath) {
		super(authenticationPath, pollingPath);
	}

	/**
	 * Uses double-checked creation: the first call's paths build the instance and trigger
	 * startIfEnabled exactly once, and later calls return that same instance and ignore their
	 * arguments.
	 */
	public static DiDiFoodIntegration getInstance5(String authenticationPath, String pollingPath) {
		if (DiDiFoodIntegration.instance == null) {
			synchronized (DiDiFoodIntegration.class) {
				if (DiDiFoodIntegration.instance == null) {
					instance = new DiDiFoodIntegration(authenticationPath, pollingPath);
					instance.startIfEnabled();
				}
			}
		}
		return instance;
	}

	@Override
	protected long getIntervalMillis() {
		// 40 seconds, expressed in milliseconds.
		return 1000 * 40;
	}

	@Override
	public String getBaseUrl(String mode) {
		// Every mode gets the same base URL, so the argument has no effect.
		return "https://openapi.didi-food.com/v4/opendelivery/v1/";
	}

	/**
	 * The parent fills the common fields first and only an optional validation code is added here.
	 * When extraInfo is absent or empty, the sale is left exactly as the parent filled it.
	 */
	@Override
	protected void fillOrder(Sale sale, JsonObject json, OrderData data) throws Exception {
		super.fillOrder(sale, json, data);
		final String externalInfo = JsonUtils.getString(json, "extraInfo");
		if (FormatUtils.isEmptyText(externalInfo)) {
			return;
		}
		// The regex keeps only the digits after "localizador:" when a semicolon follows them, so
		// "a;localizador:1234;b" becomes "1234". With no match, replaceAll returns the text
		// unchanged, and the digits-only check below then accepts it only if the whole text is
		// digits.
		final String externalValidationCode = externalInfo.replaceAll("(.*localizador:)(\\d+)(;.*)", "$2");
		if (!FormatUtils.isEmptyText(externalValidationCode) && FormatUtils.isDigitsOnly(externalValidationCode)) {
			sale.setExternalValidationCode(externalValidationCode);
		}
	}

	/**
	 * Derives totals and payments instead of copying them. A missing total, payments or
	 * payments.methods aborts with IntegrationException before anything is set on the sale.
	 */
	@Override
	protected void fillTotals(JsonObject json, Sale sale) throws Exception {
		final JsonObject total = JsonUtils.getJsonObject(json, "total");
		if (FormatUtils.isNull(total)) {
			throw new IntegrationException("Pedido sem informação. [TOTAL]");
		}
		// Discounts are split four ways: by target (delivery fee versus anything else) and by
		// sponsor (MARKETPLACE versus any other name). Here discount collects non-marketplace
		// delivery-fee discounts and is merged with ownDiscount later.
		BigDecimal discount = BigDecimal.ZERO;
		BigDecimal marketplaceDeliveryFeeDiscount = BigDecimal.ZERO;
		BigDecimal ownDiscount = BigDecimal.ZERO;
		BigDecimal marketplaceItemsDiscount = BigDecimal.ZERO;
		final JsonArray discounts = JsonUtils.getJsonArray(json, "discounts");
		if (!FormatUtils.isNull(discounts)) {
			for(JsonElement element : discounts) {
				final JsonObject data = element.getAsJsonObject();
				final JsonArray components = JsonUtils.getJsonArray(data, "sponsorshipValues");
				// A discount entry without sponsorshipValues adds nothing.
				if (FormatUtils.isNull(components)) {
					continue;
				}
				final String target = JsonUtils.getString(data, "target");
				for(JsonElement object : components) {
					final JsonObject component = object.getAsJsonObject();
					final String name = JsonUtils.getString(component, "name");
					final BigDecimal value = readAmount(component, "amount");
					if ("DELIVERY_FEE".equals(target)) {
						if ("MARKETPLACE".equals(name)) {
							marketplaceDeliveryFeeDiscount = marketplaceDeliveryFeeDiscount.add(value); 
						} else {
							discount = discount.add(value);
						}
					} else {
						if ("MARKETPLACE".equals(name)) {
							marketplaceItemsDiscount = marketplaceItemsDiscount.add(value); 
						} else {
							ownDiscount = ownDiscount.add(value);
						}
					}
				}
			}
		}
		// Fees are split the same way. LOGISTIC_SERVICES and DELIVERY_FEE types count as delivery
		// and every other type as tax, each further split by whether receivedBy is MARKETPLACE.
		final BigDecimal items = readAmount(total, "itemsPrice");
		BigDecimal deliveryFee = BigDecimal.ZERO;
		BigDecimal marketplaceDeliveryFee = BigDecimal.ZERO;
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal marketplaceTax = BigDecimal.ZERO;
		final JsonArray otherFees = JsonUtils.getJsonArray(json, "otherFees");
		if (!FormatUtils.isNull(otherFees)) {
			for(JsonElement element : otherFees) {
				final JsonObject service = element.getAsJsonObject();
				// A fee's amount comes from value, falling back to price.value; a fee with neither
				// is skipped.
				BigDecimal value =  readAmount(service, "value");
				if (FormatUtils.isNull((Object) value)) {
					final JsonObject object = JsonUtils.getJsonObject(service, "price");
					if (!FormatUtils.isNull(object)) {
						value = readAmount(object, "value");
					}
				}
				if (FormatUtils.isNull((Object) value)) {
					continue;
				}
				final String name = JsonUtils.getString(service, "type");
				final String beneficiary = JsonUtils.getString(service, "receivedBy");
				if (Arrays.asList("LOGISTIC_SERVICES", "DELIVERY_FEE").contains(name)) {
					if ("MARKETPLACE".equals(beneficiary)) {
						marketplaceDeliveryFee = marketplaceDeliveryFee.add(value);
					} else {
						deliveryFee = deliveryFee.add(value);
					}
				} else {
					if ("MARKETPLACE".equals(beneficiary)) {
						marketplaceTax = marketplaceTax.add(value);
					} else {
						tax = tax.add(value);
					}
				}
			}
		}	
		final JsonObject payments = JsonUtils.getJsonObject(json, "payments");
		if (FormatUtils.isNull(payments)) {
			throw new IntegrationException("Pedido sem informação. [PAYMENTS]");
		}
		final JsonArray methods = JsonUtils.getJsonArray(payments, "methods");
		if (FormatUtils.isNull(methods)) {
			throw new IntegrationException("Pedido sem informação. [PAYMENTS -> METHODS]");
		}
		// prepaid stays true only when every method type is PREPAID, and an empty methods array
		// also leaves it true.
		boolean prepaid = true;
		for(JsonElement element : methods) {
			final JsonObject method = element.getAsJsonObject();
			final String type = JsonUtils.getString(method, "type");
			if (!"PREPAID".equals(type)) {
				prepaid = false;
			}
		}
		BigDecimal ownDelivery = deliveryFee;
		BigDecimal ownTax = tax;
		discount = ownDiscount.add(discount);
		BigDecimal marketplaceFees = BigDecimal.ZERO;
		BigDecimal marketplace = BigDecimal.ZERO;
		// If the store does not charge delivery and the order matches the sale source or is
		// prepaid, marketplace-borne fees are set aside to be taken off the payments, and
		// marketplace-sponsored discounts become a voucher. Otherwise both are folded into the
		// store's own delivery, tax and discount.
		if (!loadConfig().isDeliveryFeeCharged() && (matchesSaleSource(sale) || prepaid)) {
			marketplaceFees = marketplaceFees.add(marketplaceDeliveryFee).add(marketplaceTax);
			marketplace = marketplace.add(marketplaceItemsDiscount).add(marketplaceDeliveryFeeDiscount);
		} else {
			ownDelivery = ownDelivery.add(marketplaceDeliveryFee);
			ownTax = ownTax.add(marketplaceTax);
			discount = discount.add(marketplaceItemsDiscount).add(marketplaceDeliveryFeeDiscount);
		}
		// The declared discount must equal the computed split. Example: items 50, store delivery
		// fee 5, item discounts of 10 from MARKETPLACE and 3 from another sponsor, declared 13. In
		// the first branch marketplace is 10 and discount 3, the total is 50+5-3 = 52 and a
		// voucher of 10 is added. In the other branch discount is 13 and the total is 50+5-13 =
		// 42.
		final BigDecimal discountTotal = readAmount(total, "discount");
		if (!FormatUtils.isEqualDecimal(discountTotal, marketplace.add(discount))) {
			throw new IntegrationException("Erro na conversão de benefits. [DISCOUNT]");
		}
		final BigDecimal value = items.add(ownDelivery).add(ownTax).subtract(discount);
		sale.setTotalValue(value.doubleValue());
		sale.setDiscount(discount.doubleValue());
		// Tax is set only when nonzero, while delivery always goes through applyTotal.
		if (!FormatUtils.isZeroDecimal(ownTax)) {
			sale.setTaxValue(ownTax.doubleValue());
		}
		applyTotal(sale, ownDelivery);
		if (!FormatUtils.isZeroDecimal(marketplace)) {
			createNamedOnlinePayment(sale, "FOOD_VOUCHER", marketplace.doubleValue()).setType("VOUCHER");
		}
		BigDecimal currentCashOffer = BigDecimal.ZERO;
		BigDecimal currentOfferChange = BigDecimal.ZERO;
		// This second pass over the methods creates the payments; COUPON methods never create one.
		for(JsonElement element : methods) {
			final JsonObject data = element.getAsJsonObject();
			final String type = JsonUtils.getString(data, "type");
			if (FormatUtils.isEmptyText(type)) {
				throw new IntegrationException("Pedido sem informação. [PAYMENTS -> METHODS -> TYPE]");
			}
			final String method =  JsonUtils.getString(data, "method");
			if (FormatUtils.isEmptyText(method)) {
				throw new IntegrationException("Pedido sem informação. [PAYMENTS -> METHODS -> METHOD]");
			}
			if ("COUPON".equalsIgnoreCase(method)) {
				continue;
			}
			BigDecimal amount = readAmount(data, "value");
			// marketplace fees are taken out of the payments until used up
			if (!FormatUtils.isZeroDecimal(marketplaceFees)) {
				// Example: fees of 4 with payments of 3 then 10. The first gives extra -1 and
				// remaining 0, so fees drop to 1 and that payment is skipped. The second gives
				// remaining 9, so fees drop to 0 and 9 is paid.
				final BigDecimal extra = amount.subtract(marketplaceFees);
				final BigDecimal remaining = FormatUtils.isNegativeDecimal(extra) ? BigDecimal.ZERO : extra; 
				marketplaceFees = marketplaceFees.subtract(amount.subtract(remaining));
				amount = remaining;
			}
			// A payment reduced to zero creates nothing.
			if (FormatUtils.isZeroDecimal(amount)) {
				continue;
			}
			String brand = null;
			final JsonObject card = JsonUtils.getJsonObject(data, "card");
			if (!FormatUtils.isNull(card)) {
			  brand = JsonUtils.getString(card, "brand");
			}
			// Prepaid methods, or any method when matchesSaleSource holds, become online payments;
			// cash and card handling below applies only to the remaining orders.
			if ("PREPAID".equals(type) || matchesSaleSource(sale)) {
				createOnlinePayment(sale, amount.doubleValue());
			} else if ("CASH".equals(method)) {
				// All cash methods are summed into one money payment after the loop. A missing
				// changeFor counts as the cash amount itself.
				currentCashOffer = currentCashOffer.add(amount);
				BigDecimal change = readAmount(data, "changeFor");
				if (FormatUtils.isNull((Object) change)) {
					change = amount;
				}
				currentOfferChange = currentOfferChange.add(change);
			} else {
				// A brand equal to the method code is cleared, so the method code is not repeated
				// as the card brand.
				if (method.equals(brand)) {
					brand = null;
				}
				String name = method;
				// Known method codes get Portuguese display names, FOOD_VOUCHER adds the
				// integration's display name, and unknown codes are shown as received.
				switch (method) {
					case "CREDIT":
						name = "Crédito";
						break;
					case "DEBIT":
						name = "Débito";
						break;
					case "MEAL_VOUCHER":
						name = "Vale Refeição";
						break;
					case "FOOD_VOUCHER":
						name = "Voucher " + getDisplayName();
						break;
					case "DIGITAL_WALLET":
						name = "Carteira Digital";
						break;	
					case "PIX":
						name = "PIX";
						break;						
					default:
						break;
				}
				createCreditPayment(sale, name, amount.doubleValue()).setCardBrand(brand); 
			}
		}
		if (!FormatUtils.isZeroDecimal(currentCashOffer)) {
			createMoneyPayment(sale, currentCashOffer.doubleValue());
		}
		if (!FormatUtils.isZeroDecimal(currentOfferChange)) {
			// Change is stored as a plain decimal string, without exponent notation.
			sale.setExchangeFor(currentOfferChange.toPlainString());
		}
	}
	
	/**
	 * Returns the result of applyStatus, which runs only after any request succeeds, because a
	 * failing request throws first.
	 */
	@Override
	public Sale applyStatusWithData(Sale sale, String status, JSONObject values) throws Exception {
		String endpoint = null;
		final JSONObject data = new JSONObject();
		// While the marketplace has a pending cancellation request, moving to any other status
		// first denies that request through a recursive call.
		if ("ORDER_CANCELLATION_REQUEST".equals(sale.getSourceStatus()) && !"CANCELLED".equals(status)
				&& !"CANCELLATION_REQUEST_DENIED".equals(status)) {
			applyStatusWithData(sale, "CANCELLATION_REQUEST_DENIED", values);
		}
		switch (status) {
			case "CONFIRMED":
				endpoint = "orders/%s/confirm";
				break;
			case "PREPARING":
				endpoint = "orders/%s/preparing";
				break;
			case "READY_FOR_PICKUP":
				endpoint = "orders/%s/readyForPickup";
				break;
			case "DISPATCHED":
				// Reloads the stored sale so the check uses its persisted source status. If that
				// status comes before READY_FOR_PICKUP in getStatusSequence, READY_FOR_PICKUP is
				// sent first.
				final Sale current = new SaleDao().findById(sale.getKey());
				if (isStatusBefore2(current.getSourceStatus(), "READY_FOR_PICKUP")) {
					applyStatusWithData(sale, "READY_FOR_PICKUP", values);
				}
				endpoint = "orders/%s/dispatch";
				break;
			case "DELIVERED":
				final Sale reference = new SaleDao().findById(sale.getKey());
				if (isStatusBefore2(reference.getSourceStatus(), "READY_FOR_PICKUP")) {
					applyStatusWithData(sale, "READY_FOR_PICKUP", values);
				}
				// When the sale source matches, no request is sent for DELIVERED and the status is
				// only applied locally.
				if (!matchesSaleSource(sale)) {
					endpoint = "orders/%s/delivered";
				}
				break;
			case "CANCELLATION_REQUEST_DENIED":
				endpoint = "orders/%s/denyCancellation";
				break;
			case "CANCELLED":
				// Cancellation sends reason only for a non-null justification, with code
				// defaulting to SYSTEMIC_ISSUES and mode to MANUAL. A pending marketplace request
				// is accepted instead of a new cancellation being requested.
				if (values.has("justification") && !values.isNull("justification")) {
					data.put("reason", values.getString("justification"));
				}
				data.put("code", values.optString("code", "SYSTEMIC_ISSUES"));
				data.put("mode", values.optString("mode", "MANUAL"));
				endpoint = "orders/%s/requestCancellation";
				if ("ORDER_CANCELLATION_REQUEST".equals(sale.getSourceStatus())) {
					endpoint = "orders/%s/acceptCancellation";
				}
				break;
			default:
				throw new IntegrationException("Status inválido para integração " + getDisplayName());
		}
		// All other statuses post an empty JSON object. The path uses the external code when
		// matchesSale holds and the logistic id otherwise.
		if (!FormatUtils.isEmptyText(endpoint)) {
			final String key = matchesSale(sale) ? sale.getExternalCode() : sale.getLogisticId();
			request(String.format(endpoint, key), "POST", sale.getSourceCompany(), data.toString());
		}
		return applyStatus(sale, status);
	}
	
	/**
	 * Gives the order that isStatusBefore2 compares against; a new list is built on every call.
	 */
	@Override
	public List<String> getStatusSequence() {
		return Arrays.asList(
				"CREATED",
				"CONFIRMED",
				"PREPARING",
				"READY_FOR_PICKUP",
				"DISPATCHED",
				"PICKED_UP",
				"DELIVERED",
				"CONCLUDED",
				"CANCELLATION_REQUESTED",
				"CANCELLED",
				"ORDER_CANCELLATION_REQUEST");
	}
	
	/**
	 * Compares the positions of key and reference in getStatusSequence, where a name not in the
	 * list keeps index 0, the position of CREATED. Example: key CONFIRMED (1) against
	 * READY_FOR_PICKUP (3) gives true, while DISPATCHED (4) gives false.
	 */
	public boolean isStatusBefore2(String key, String reference) {
		int index1 = 0;
		int index2 = 0;
		for(int i = 0; i < getStatusSequence().size(); i++) {
			if (reference.equals(getStatusSequence().get(i))) {
				index2 = i;
			}
			if (key.equals(getStatusSequence().get(i))) {
				index1 = i;
			}
		}
		return index1 < index2;
	}	
}
