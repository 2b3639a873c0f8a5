/*
 * Polls a delivery marketplace's REST API for order events, fetches each order's JSON and converts
 * it into a Sale, and posts status changes back to the API. Every call goes through
 * requestWithAuth, which builds headers from the shared authKeys field. A null authKeys means the
 * keys must be reloaded, and any 401, 403 or zero status clears them so the next try reloads them.
 * fetchEvents stores each merchant's client id in OrderData.note. fillOrder copies it into
 * Sale.sourceCompany, which later order fetches and status posts send as the client id. fillOrder
 * checks the required order fields, then calls fillItems and fillTotals.
 */
package core.integration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.system.FormatUtils;
import app.system.JsonUtils;
import app.validation.rule.PhoneValidator;
import core.enums.ChargeType;
import core.enums.TransactionType;
import core.beerpass.net.Address;
import core.invoice.model.Customer;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import exceptions.ValidationException;
import functional.Filter;

/**
 * One instance per identifier, held in the static map by getInstance; the base class drives
 * polling through the overridden hooks.
 */
public class PedeProntoIntegration extends DeliveryIntegration {

	@Override
	protected long getIntervalMillis() {
		// 45 × 1000 = 45,000 ms, so the polling interval is 45 seconds.
		return 45 * 1000;
	}

	/**
	 * Keyed by identifier; created lazily under the class lock in getInstance.
	 */
	private static Map<String, PedeProntoIntegration> instances;
	/**
	 * Parsed key response holding an "access_tokens" array; null means needsRefresh is true and
	 * the keys are reloaded before the next request.
	 */
	protected JSONObject authKeys;

	public static PedeProntoIntegration getInstance(String identifier, String name) {
		// Unlocked first check; the same two checks are repeated inside the lock so two racing
		// callers create only one instance per identifier.
		if (instances == null || instances.get(identifier) == null) {
			synchronized (PedeProntoIntegration.class) {
				if (instances == null)
					instances = new HashMap<>();
				if (instances.get(identifier) == null) {
					PedeProntoIntegration instance = new PedeProntoIntegration(identifier, name);
					instances.put(identifier, instance);
					// The instance is registered before it is started, and a later call with the
					// same identifier returns it and ignores the name argument.
					instance.startIfEnabled();
				}
			}
		}
		return instances.get(identifier);
	}

	public PedeProntoIntegration(String identifier, String name) {
		super(identifier, name);
	}

	@Override
	void onBeforeSync() throws Exception {
		authKeys = requestAuthKeys();
	}

	@Override
	boolean needsRefresh() {
		// Keys count as stale only when they were never loaded or were cleared by onStatusSync.
		return FormatUtils.isNull(authKeys);
	}

	@Override
	void onStatusSync() {
		authKeys = null;
	}

	@Override
	protected BigDecimal readAmount(JsonObject json, String field) {
		// An amount may be a nested object with a "value" string, or a plain string field. For
		// example, {"amount":{"value":"12.50"}} and {"amount":"12.50"} both give 12.50.
		JsonObject nested = JsonUtils.getJsonObject(json, field);

		if (FormatUtils.isNull(nested)) {
			String value = JsonUtils.getString(json, field);

			// A missing or empty plain field returns null, so callers can tell "absent" apart from
			// zero.
			if (FormatUtils.isEmptyText(value))
				return null;

			return FormatUtils.parseDecimalOrZero(value);
		}

		BigDecimal converted = FormatUtils.parseDecimalOrZero(JsonUtils.getString(nested, "value"));
		if (FormatUtils.isNull(converted))
			return null;

		return converted;
	}

	@Override
	public List<OrderData> fetchEvents() throws Exception {
		// Keys must already be loaded; fetchEvents does not refresh them itself before reading the
		// tokens.
		JSONArray tokens = authKeys.optJSONArray("access_tokens");

		if (FormatUtils.isNull(tokens)) {
			throw new Exception("Erro ao recuperar as chaves da integração. [" + getDisplayName() + "]");
		}

		List<OrderData> list = new ArrayList<>();
		List<OrderData> pendingAcks = new ArrayList<>();

		for (JSONObject token : (Iterable<JSONObject>) (Iterable) tokens) {
			// A token is identified by "client_id", with "app_shop_id" as the fallback;
			// requestWithAuth applies the same rule when choosing headers.
			String tokenId = token.optString("client_id");

			if (FormatUtils.isEmptyText(tokenId)) {
				tokenId = token.optString("app_shop_id");
			}

			final String clientId = tokenId;

			// Each merchant token is polled separately, and its id is sent so that only that
			// token's headers are used.
			String events = this.requestWithAuth("events:polling", "GET", clientId, "",
					response -> !FormatUtils.isEmptyText(response));
			if (!FormatUtils.isEmptyText(events)) {
				JSONArray eventArray = new JSONArray(events);

				eventArray.forEach(o -> {
					JSONObject event = (JSONObject) o;

					OrderData eventData = new OrderData();

					eventData.setId(event.get("eventId").toString());
					eventData.setLabel(event.get("orderId").toString());
					eventData.setType(event.get("eventType").toString());
					eventData.setExtra(event.get("createdAt").toString());

					// PICKED_UP is reported as DELIVERED from here on, including in the
					// acknowledgment body.
					if ("PICKED_UP".equalsIgnoreCase(eventData.getType())) {
						eventData.setType("DELIVERED");
					}

					// The client id travels in note so that fetchOrder and acknowledgeEvent
					// address the right merchant.
					eventData.setNote(clientId);
					eventData.setReference(this.name);

					// Every received event is queued for acknowledgment before the checks below,
					// so skipped events are acknowledged as well.
					pendingAcks.add(eventData);

					if (eventData.getId() == null || eventData.getLabel() == null || eventData.getExtra() == null) {
						return;
					}

					// Only types listed in getStatusSequence are returned to the caller.
					if (this.getStatusSequence().contains(eventData.getType())) {
						list.add(eventData);
					}
				});
			}
		}

		// Acknowledgments go out only after all tokens have been polled, each with the client id
		// stored in its note.
		for (OrderData pending : pendingAcks) {
			this.acknowledgeEvent(pending, pending.getNote());
		}

		final Date now = new Date();

		// Events are sorted oldest first by createdAt. Missing or unparsable dates sort as the
		// current time.
		list.sort(Comparator.comparing(evnt -> {
			if (FormatUtils.isNull(evnt) || FormatUtils.isEmptyText(evnt.getExtra()))
				return now;

			Date date = FormatUtils.parseIsoSecondsUtc(evnt.getExtra());

			return FormatUtils.isNull(date) ? now : date;
		}));

		// Drops a PICKUP_AREA_ASSIGNED event when another PICKUP_AREA_ASSIGNED event for the same
		// order is still in the list. Because the list is sorted and removal happens as the loop
		// goes, the latest one survives. For example, with A at 10:00 and B at 10:05 for order 7,
		// A is removed, and then B has no partner left.
		for (Iterator<OrderData> iterator = list.iterator(); iterator.hasNext();) {
			OrderData event = iterator.next();

			boolean isChanged = list.stream().anyMatch(le -> !event.getId().equals(le.getId())
					&& event.getLabel().equals(le.getLabel()) && !isNotPickupAssigned(event) && !isNotPickupAssigned(le));

			if (isChanged)
				iterator.remove();
		}

		return list;
	}

	boolean isNotPickupAssigned(OrderData orderData) {
		// True for every type except PICKUP_AREA_ASSIGNED.
		return !"PICKUP_AREA_ASSIGNED".equals(orderData.getType());
	}

	protected void acknowledgeEvent(OrderData orderData, String clientId) {
		try {
			JSONObject event = new JSONObject();
			// The body is a one-element array carrying the event id, order id and the possibly
			// renamed type.
			event.put("id", orderData.getId());
			event.put("orderId", orderData.getLabel());
			event.put("eventType", orderData.getType());

			JSONArray body = new JSONArray().put(event);

			// The filter always answers false, and its result is ignored.
			this.requestWithAuth("events/acknowledgment", "POST", clientId, body.toString(),
					response -> false);
		} catch (Exception e) {
			// erro de acknowledgment sem propagação
		}
	}

	@Override
	JsonObject fetchOrder(OrderData orderData) {
		try {
			// The order id is the event's label, and the client id comes from the note set in
			// fetchEvents.
			String result = request(String.format("orders/%s", orderData.getLabel()), "GET", orderData.getNote(), "");
			return FormatUtils.parseJsonObject(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null on any failure after printing the stack trace.
		return null;
	}

	JsonObject fetchOrderData(Sale sale) {
		try {
			// Uses the external code when matchesSale holds, and the logistic id otherwise.
			String code = matchesSale(sale) ? sale.getExternalCode() : sale.getLogisticId();

			// sourceCompany holds the client id stored by fillOrder.
			String result = request(String.format("orders/%s", code), "GET", sale.getSourceCompany(), "");
			return FormatUtils.parseJsonObject(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each required field that is missing (id, type, customer, createdAt, orderTiming, items, and
	 * delivery data for DELIVERY orders) stops the import with an IntegrationException naming that
	 * field.
	 */
	protected void fillOrder(Sale sale, JsonObject order, OrderData eventData) throws Exception {
		String id = JsonUtils.getString(order, "id");

		if (FormatUtils.isEmptyText(id)) {
			throw new IntegrationException("Pedido sem informação. [ID]");
		}

		sale.setExternalCode(id);
		// This client id is reused by fetchOrderData and applyStatusWithData.
		sale.setSourceCompany(eventData.getNote());

		String type = JsonUtils.getString(order, "type");

		if (FormatUtils.isEmptyText(type)) {
			throw new IntegrationException("Pedido sem informação. [TYPE]");
		}

		JsonObject merchant = JsonUtils.getJsonObject(order, "merchant");

		if ("DELIVERY".equals(type)) {
			JsonObject delivery = JsonUtils.getJsonObject(order, "delivery");

			if (FormatUtils.isNull(delivery)) {
				throw new IntegrationException("Pedido sem informação. [DELIVERY]");
			}

			Address address = parseDeliveryAddress(delivery);

			// When the marketplace delivers, this integration is recorded as the logistic source.
			// In that case an incomplete address is dropped and the sale is saved without one.
			if ("MARKETPLACE".equals(JsonUtils.getString(delivery, "deliveredBy"))) {
				sale.setSourceLogistic(this.name);

				if (!FormatUtils.isNull(merchant)) {
					sale.setLogisticMerchant(JsonUtils.getString(merchant, "id"));
				}

				if (!address.isComplete()) {
					address = null;
				}
			}

			sale.setAddress(address);
			sale.setDeliveryType(TransactionType.DELIVERY.name());
		} else {
			// Every non-DELIVERY type is take-away except INDOOR. All of them use WITHDRAWAL as
			// the delivery type.
			sale.setTakeAway(true);

			if ("INDOOR".equals(type)) {
				sale.setTakeAway(false);

				JsonObject indoor = JsonUtils.getJsonObject(order, "indoor");

				// Only the PLACE mode stores a place, which is kept as the source code.
				if (!FormatUtils.isNull(indoor) && "PLACE".equals(JsonUtils.getString(indoor, "mode"))) {
					String place = JsonUtils.getString(indoor, "place");

					if (!FormatUtils.isEmptyText(place)) {
						sale.setSourceCode(place);
					}
				}
			}

			sale.setDeliveryType(TransactionType.WITHDRAWAL.name());
		}

		JsonObject customer = JsonUtils.getJsonObject(order, "customer");

		if (FormatUtils.isNull(customer)) {
			throw new IntegrationException("Pedido sem informação. [CUSTOMER]");
		}

		sale.setCustomer(parseCustomer(customer));

		String createdAt = JsonUtils.getString(order, "createdAt");

		if (FormatUtils.isEmptyText(createdAt)) {
			throw new IntegrationException("Pedido sem informação. [CREATEDAT]");
		}

		// Offset-style timestamps are tried first. Parse errors are ignored, and the UTC-seconds
		// parser runs when no start date was set.
		try {
			sale.setSaleStart(
					FormatUtils.formatDateTime(FormatUtils.parseIsoOffset(createdAt)));
		} catch (Exception ex) {
		}

		if (FormatUtils.isEmptyText(sale.getSaleStart())) {
			sale.setSaleStart(
					FormatUtils.formatDateTime(FormatUtils.parseIsoSecondsUtc(createdAt)));
		}

		// The sale's end time is the same as its creation time.
		sale.setSaleEnd(sale.getSaleStart());

		String timing = JsonUtils.getString(order, "orderTiming");

		if (FormatUtils.isEmptyText(timing)) {
			throw new IntegrationException("Pedido sem informação. [ORDERTIMING]");
		}

		// Only scheduled orders get a delivery date, using the same two-parser fallback as
		// createdAt.
		if ("SCHEDULED".equals(timing)) {
			JsonObject schedule = JsonUtils.getJsonObject(order, "schedule");

			if (FormatUtils.isNull(schedule)) {
				throw new IntegrationException("Pedido sem informação. [SCHEDULE]");
			}

			String date = JsonUtils.getString(schedule, "scheduledDateTimeStart");

			if (FormatUtils.isEmptyText(date)) {
				throw new IntegrationException("Pedido sem informação. [SCHEDULE -> SCHEDULEDDATETIMESTART]");
			}

			try {
				sale.setDeliveryDate(FormatUtils.formatDateTime(FormatUtils.parseIsoOffset(date)));
			} catch (Exception ex) {
			}

			if (FormatUtils.isEmptyText(sale.getDeliveryDate())) {
				sale.setDeliveryDate(FormatUtils.formatDateTime(FormatUtils.parseIsoSecondsUtc(date)));
			}
		}

		JsonArray orderItems = JsonUtils.getJsonArray(order, "items");

		if (FormatUtils.isNull(orderItems)) {
			throw new IntegrationException("Pedido sem informação. [ITEMS]");
		}

		this.fillItems(orderItems, sale);
		this.fillTotals(order, sale);

		sale.setObservation(JsonUtils.getString(order, "extraInfo"));
		// Runs last, after items and totals, passing "displayId" as the field name.
		this.applyAddress(sale, order, "displayId");
	}

	@Override
	public Sale createSale(JsonObject jsonObject, String integration, OrderData evnt) throws Exception {
		// createSaleFrom supplies the Sale model, and fillOrder fills it from this event's order
		// JSON.
		return createSaleFrom(integration, saleModel -> fillOrder(saleModel, jsonObject, evnt));
	}

	private Address parseDeliveryAddress(JsonObject delivery) throws Exception {
		JsonObject deliveryAddress = JsonUtils.getJsonObject(delivery, "deliveryAddress");

		if (FormatUtils.isNull(deliveryAddress))
			throw new IntegrationException("Pedido sem informação. [DELIVERY -> DELIVERYADDRESS]");

		Address result = new Address();

		result.setType(ChargeType.SHIPPING.toString());
		result.setZipCode(JsonUtils.getString(deliveryAddress, "postalCode"));
		result.setStreet(JsonUtils.getString(deliveryAddress, "street"));
		result.setNumber(JsonUtils.getString(deliveryAddress, "number"));
		result.setDistrict(JsonUtils.getString(deliveryAddress, "district"));
		result.setCity(JsonUtils.getString(deliveryAddress, "city"));
		result.setState(JsonUtils.getString(deliveryAddress, "state"));

		// Coordinates are optional; latitude and longitude are kept as strings.
		JsonObject coords = JsonUtils.getJsonObject(deliveryAddress, "coordinates");

		if (!FormatUtils.isNull(coords)) {
			result.setLatitude(JsonUtils.getString(coords, "latitude"));
			result.setLongitude(JsonUtils.getString(coords, "longitude"));
		}

		// Complement and reference go to appendNote and are not stored as separate address fields.
		appendNote(result, JsonUtils.getString(deliveryAddress, "complement"),
				JsonUtils.getString(deliveryAddress, "reference"));

		return result;
	}

	private Customer parseCustomer(JsonObject customer) {
		final String externalCode = JsonUtils.getString(customer, "id"),
				documentNumber = JsonUtils.getString(customer, "documentNumber");

		JsonObject phone = JsonUtils.getJsonObject(customer, "phone");

		String onlyNumbers = null;

		if (!FormatUtils.isNull(phone)) {
			onlyNumbers = FormatUtils.digitsOnly(JsonUtils.getString(phone, "number"));

			if (!FormatUtils.isEmptyText(onlyNumbers)) {
				// Strips the country prefix 55 only from numbers longer than 10 digits. For
				// example, "+55 11 98765-4321" becomes 5511987654321 (13 digits) and then
				// 11987654321, while the 10-digit number 5512345678 is left as is.
				if (onlyNumbers.startsWith("55") && onlyNumbers.length() > 10) {
					onlyNumbers = onlyNumbers.substring(2);
				}
			}
		}

		// The phone digits become the customer code when the id is empty, or when this
		// integration's name is "DELIVERY_VIP" and a phone exists. Otherwise the customer id is
		// used.
		final String code = FormatUtils.isEmptyText(externalCode) ||
				(!FormatUtils.isEmptyText(onlyNumbers) && "DELIVERY_VIP".equals(name)) ?
				onlyNumbers : externalCode;

		Customer result = buildCustomer(JsonUtils.getString(customer, "name"), code, documentNumber, null);

		if (!FormatUtils.isEmptyText(onlyNumbers)) {
			// The phone is stored only if PhoneValidator accepts it. The extension is set whenever
			// any digits are present.
			if (new PhoneValidator().isValidPhone(onlyNumbers))
				result.setPhone(onlyNumbers);

			result.setExtension(FormatUtils.digitsOnly(JsonUtils.getString(phone, "extension")));
		}

		return result;
	}

	protected void fillItems(JsonArray orderItems, Sale sale) throws Exception {
		// Passes the order JSON's field names for item name, code, quantity, unit price and total
		// price.
		this.addItems(sale, orderItems, "name", "externalCode", "quantity", "unitPrice", "totalPrice");
	}

	@Override
	void fillItem(Product pro, JsonObject item, boolean isComplemento) throws Exception {
		String note = JsonUtils.getString(item, "specialInstructions");

		// The item's special instructions are passed to addSerialNumbers.
		addSerialNumbers(pro, note);

		JsonArray subItems = JsonUtils.getJsonArray(item, "options");

		// Item options become attributes or additionals, read with the same field-name scheme as
		// the items.
		this.addAttributesAndAdditionals(pro, subItems,
				"name", "externalCode", "unitPrice", "quantity", isComplemento);
	}

	protected void fillTotals(JsonObject order, Sale sale) throws Exception {
		JsonObject total = JsonUtils.getJsonObject(order, "total");

		if (FormatUtils.isNull(total))
			throw new IntegrationException("Pedido sem informação. [TOTAL]");

		// Sponsored amounts are split two ways: by target (delivery fee or items) and by sponsor
		// (MARKETPLACE or LOGISTIC_SERVICES, marked Mp, versus any other name).
		BigDecimal sponsoredDel = BigDecimal.ZERO, sponsoredDelMp = BigDecimal.ZERO,
				sponsoredItems = BigDecimal.ZERO, sponsoredItemsMp = BigDecimal.ZERO;

		JsonArray discounts = JsonUtils.getJsonArray(order, "discounts");

		if (!FormatUtils.isNull(discounts)) {
			for (JsonElement disc : discounts) {
				JsonObject discount = disc.getAsJsonObject();

				JsonArray sponsors = JsonUtils.getJsonArray(discount, "sponsorshipValues");

				if (FormatUtils.isNull(sponsors))
					continue;

				final String target = JsonUtils.getString(discount, "target");

				for (JsonElement sp : sponsors) {
					JsonObject sponcer = sp.getAsJsonObject();
					final String spName = JsonUtils.getString(sponcer, "name");

					BigDecimal spAmount = readAmount(sponcer, "amount");

					// Any target other than DELIVERY_FEE counts as an item discount.
					if ("DELIVERY_FEE".equals(target)) {
						if ("MARKETPLACE".equals(spName) || "LOGISTIC_SERVICES".equals(spName)) {
							sponsoredDelMp = sponsoredDelMp.add(spAmount);
						} else {
							sponsoredDel = sponsoredDel.add(spAmount);
						}
					} else {
						if ("MARKETPLACE".equals(spName) || "LOGISTIC_SERVICES".equals(spName)) {
							sponsoredItemsMp = sponsoredItemsMp.add(spAmount);
						} else {
							sponsoredItems = sponsoredItems.add(spAmount);
						}
					}
				}
			}
		}

		BigDecimal itemsPrice = readAmount(total, "itemsPrice");

		BigDecimal deliveryFee = BigDecimal.ZERO, deliveryFeeMp = BigDecimal.ZERO, otherFeesSum = BigDecimal.ZERO,
				otherFeesSumMp = BigDecimal.ZERO;

		JsonArray otherFees = JsonUtils.getJsonArray(order, "otherFees");

		if (!FormatUtils.isNull(otherFees)) {
			for (JsonElement of : otherFees) {
				JsonObject fee = of.getAsJsonObject();
				BigDecimal feeValue = readAmount(fee, "value");

				// A fee value is read from "value", or else from "price.value". Fees with neither
				// are skipped.
				if (FormatUtils.isNull(feeValue)) {
					JsonObject fix = JsonUtils.getJsonObject(fee, "price");

					if (!FormatUtils.isNull(fix)) {
						feeValue = readAmount(fix, "value");
					}
				}

				if (FormatUtils.isNull(feeValue))
					continue;

				final String fType = JsonUtils.getString(fee, "type");
				final String receivedBy = JsonUtils.getString(fee, "receivedBy");

				// LOGISTIC_SERVICES and DELIVERY_FEE fees count as delivery fee. Every other fee
				// type counts as a charge.
				if (Arrays.asList("LOGISTIC_SERVICES", "DELIVERY_FEE").contains(fType)) {
					if ("MARKETPLACE".equals(receivedBy) || "LOGISTIC_SERVICES".equals(receivedBy)) {
						deliveryFeeMp = deliveryFeeMp.add(feeValue);
					} else {
						deliveryFee = deliveryFee.add(feeValue);
					}
				} else {
					if ("MARKETPLACE".equals(receivedBy) || "LOGISTIC_SERVICES".equals(receivedBy)) {
						otherFeesSumMp = otherFeesSumMp.add(feeValue);
					} else {
						otherFeesSum = otherFeesSum.add(feeValue);
					}
				}

			}
		}

		JsonObject payments = JsonUtils.getJsonObject(order, "payments");

		if (FormatUtils.isNull(payments))
			throw new IntegrationException("Pedido sem informação. [PAYMENTS]");

		JsonArray methods = JsonUtils.getJsonArray(payments, "methods");

		if (FormatUtils.isNull(methods))
			throw new IntegrationException("Pedido sem informação. [PAYMENTS -> METHODS]");

		boolean anyPayedOffline = false;

		// A sale counts as paid offline when any method's type is not PREPAID.
		for (JsonElement method : methods) {
			JsonObject objMethod = method.getAsJsonObject();
			final String pType = JsonUtils.getString(objMethod, "type");

			if (!"PREPAID".equals(pType)) {
				anyPayedOffline = true;
			}
		}

		// a soma de todas as taxas deve bater com o total "otherFees" do pedido
		final BigDecimal feesSum = deliveryFee.add(deliveryFeeMp).add(otherFeesSum).add(otherFeesSumMp),
				feesExpected = readAmount(total, "otherFees");

		// With no itemized fees, the whole expected total is treated as delivery fee. Otherwise
		// the sum must match to the cent, for example 5.00 delivery plus 1.50 service equals an
		// expected 6.50.
		if (FormatUtils.isZeroDecimal(feesSum))
			deliveryFee = feesExpected;
		else if (!FormatUtils.roundToCents(feesSum).equals(FormatUtils.roundToCents(feesExpected)))
			throw new ValidationException(
					"Erro na conversão de taxas '" + feesSum + "',  para o valor esperado '" + feesExpected + "'");

		BigDecimal finalDeliveryfee = deliveryFee,
				finalCharges = otherFeesSum;

		BigDecimal sucumDiscount = sponsoredItems.add(sponsoredDel),
				sucumDiscountMp = BigDecimal.ZERO,
				vouchers = BigDecimal.ZERO;

		// When the configuration charges the delivery fee, or the sale does not match its source
		// and something is paid offline, marketplace fees and sponsorships are folded into the
		// sale's own fee, charges and discount.
		if (loadConfig().isDeliveryFeeCharged() || (!matchesSaleSource(sale) && anyPayedOffline)) {
			finalDeliveryfee = finalDeliveryfee.add(deliveryFeeMp);
			finalCharges = finalCharges.add(otherFeesSumMp);
			sucumDiscount = sucumDiscount.add(sponsoredItemsMp).add(sponsoredDelMp);
		} else {
			// Otherwise marketplace-received fees are later taken out of the payments, and
			// marketplace-sponsored discounts become a voucher payment.
			sucumDiscountMp = sucumDiscountMp.add(deliveryFeeMp).add(otherFeesSumMp);
			vouchers = vouchers.add(sponsoredItemsMp).add(sponsoredDelMp);
		}

		final BigDecimal discount = readAmount(total, "discount");

		// The order's discount must equal vouchers plus the sale's own discount. For example,
		// items sponsored 3 by another sponsor and delivery sponsored 2 by MARKETPLACE give
		// discount 3 and voucher 2, so "discount" must be 5.
		if (!FormatUtils.isEqualDecimal(discount, vouchers.add(sucumDiscount)))
			throw new IntegrationException("Erro na conversão de benefits. [DISCOUNT]");

		// Total = items + delivery fee + charges − discount, rounded to cents. For example, 50 + 6
		// + 0 − 3 = 53.
		sale.setTotalValue(
				FormatUtils.roundToCents(itemsPrice.add(finalDeliveryfee).add(finalCharges).subtract(sucumDiscount))
						.doubleValue());
		sale.setDiscount(FormatUtils.roundToCents(sucumDiscount).doubleValue());

		if (!FormatUtils.isZeroDecimal(finalCharges)) {
			sale.setTaxValue(FormatUtils.roundToCents(finalCharges).doubleValue());
		}

		this.applyTotal(sale, finalDeliveryfee);

		if (!FormatUtils.isZeroDecimal(vouchers)) {
			// Marketplace-sponsored discounts are recorded as an online payment of type VOUCHER.
			createNamedOnlinePayment(sale, "FOOD_VOUCHER", vouchers.doubleValue()).setType("VOUCHER");
		}

		BigDecimal changesSum = BigDecimal.ZERO, allMoneys = BigDecimal.ZERO;

		for (JsonElement method : methods) {
			JsonObject objMethod = method.getAsJsonObject();

			final String pType = JsonUtils.getString(objMethod, "type");

			if (FormatUtils.isEmptyText(pType))
				throw new IntegrationException("Pedido sem informação. [PAYMENTS -> METHODS -> TYPE]");

			String pay = JsonUtils.getString(objMethod, "method");

			if (FormatUtils.isEmptyText(pay))
				throw new IntegrationException("Pedido sem informação. [PAYMENTS -> METHODS -> METHOD]");

			// Coupon methods create no payment.
			if ("COUPON".equalsIgnoreCase(pay))
				continue;

			final BigDecimal value = readAmount(objMethod, "value");

			BigDecimal sum = value;

			// abate dos pagamentos o valor pago pelo marketplace
			if (!FormatUtils.isZeroDecimal(sucumDiscountMp)) {
				// The remaining marketplace amount is used up across payments in order. For
				// example, with 4 left, a payment of 3 becomes 0 and 1 remains; a following
				// payment of 20 becomes 19 and 0 remains.
				sum = sum.subtract(sucumDiscountMp);

				if (FormatUtils.isNegativeDecimal(sum))
					sum = BigDecimal.ZERO;

				sucumDiscountMp = sucumDiscountMp.subtract(value.subtract(sum));
			}

			// Payments reduced to zero are skipped.
			if (FormatUtils.isZeroDecimal(sum))
				continue;

			String ptName = null;

			JsonObject card = JsonUtils.getJsonObject(objMethod, "card");

			if (!FormatUtils.isNull(card)) {
				ptName = JsonUtils.getString(card, "brand");
			}

			// Prepaid methods, or any method when the sale matches its source, become online
			// payments.
			if ("PREPAID".equals(pType) || matchesSaleSource(sale)) {
				createOnlinePayment(sale, sum.doubleValue());
			} else {
				// All cash payments are merged into one money payment. Change is summed from
				// changeFor, or from the paid amount when changeFor is absent.
				if ("CASH".equals(pay)) {
					allMoneys = allMoneys.add(sum);

					BigDecimal changeVal = readAmount(objMethod, "changeFor");
					if (FormatUtils.isNull(changeVal)) {
						changeVal = sum;
					}
					changesSum = changesSum.add(changeVal);
				} else {
					// The brand is cleared when it just repeats the method code.
					ptName = pay.equals(ptName) ? null : ptName;

					// Known method codes are turned into Portuguese labels; unknown codes are kept
					// as they come.
					switch (pay) {
						case "CREDIT":
							pay = "Crédito";
							break;

						case "DEBIT":
							pay = "Débito";
							break;

						case "MEAL_VOUCHER":
							pay = "Vale Refeição";
							break;

						case "FOOD_VOUCHER":
							pay = "Voucher " + getDisplayName();
							break;

						case "DIGITAL_WALLET":
							pay = "Carteira Digital";
							break;

						case "PIX":
							pay = "PIX";
							break;
					}

					createCreditPayment(sale, pay, sum.doubleValue()).setCardBrand(ptName);
				}
			}
		}

		if (!FormatUtils.isZeroDecimal(allMoneys)) {
			createMoneyPayment(sale, allMoneys.doubleValue());
		}

		if (!FormatUtils.isZeroDecimal(changesSum)) {
			sale.setExchangeFor(changesSum.toPlainString());
		}
	}

	private void fillWorker(Sale sale, JsonObject order) {
		if(FormatUtils.isNull(order))
			return;
		
		// Reads the carrier fields from the JSON note of a PICKUP_AREA_ASSIGNED event. "+55" is
		// removed before the phone is reduced to digits.
		sale.setCarrierName(JsonUtils.getString(order, "workerName"));

		String phone = JsonUtils.getString(order, "workerPhone");
		if (!FormatUtils.isEmptyText(phone)) {
			sale.setCarrierPhone(FormatUtils.digitsOnly(phone.replace("+55", "")));
		}

		sale.setCarrierPhoto(JsonUtils.getString(order, "workerPhotoUrl"));
	}

	@Override
	public Sale applyStatusAndNote(Sale sale, String status, String note) {
		String id = null;

		// Maps the marketplace status to the local status id: 3 for cancellation, 2 for delivered
		// or concluded, 1 for any other status.
		switch (status) {
			// A denied cancellation request leaves the sale untouched.
			case "CANCELLATION_REQUEST_DENIED":
				return sale;
			case "CANCELLED":
			case "ORDER_CANCELLATION_REQUEST":
				id = "3";
				break;
			case "DELIVERED":
			case "CONCLUDED":
				id = "2";
				break;
			case "PICKUP_AREA_ASSIGNED": {
				// The note carries worker JSON here. Only carrier fields change, and id stays
				// null, so the method returns before any status is written.
				JsonObject worker = FormatUtils.parseJsonObject(note);
				fillWorker(sale, worker);
				break;
			}
			default:
				id = "1";
				break;
		}

		if (FormatUtils.isEmptyText(id))
			return sale;

		// The source status and id are written only when matchesSale holds. Otherwise only the
		// logistic status is written, and only when this integration is the sale's logistic
		// source.
		if (matchesSale(sale)) {
			sale.setSourceStatus(status);
			sale.setStatusId(id);
		} else {
			if (this.name.equals(sale.getSourceLogistic())) {
				sale.setLogisticStatus(status);
			}
		}
		return sale;
	}

	String getLastEvent(Sale sale) {
		JsonObject data = fetchOrderData(sale);

		if (FormatUtils.isNull(data))
			return null;

		// Returns null when the order could not be fetched.
		return JsonUtils.getString(data, "lastEvent");
	}

	@Override
	public Sale applyStatusWithData(Sale sale, String status, JSONObject data) throws Exception {
		JSONObject json = new JSONObject();

		// A pending cancellation request is first denied when moving to any other status. The
		// nested call uses CANCELLATION_REQUEST_DENIED, which fails this check, so it does not
		// recurse again.
		if("ORDER_CANCELLATION_REQUEST".equals(sale.getSourceStatus())
				&& !"CANCELLED".equals(status) && !"CANCELLATION_REQUEST_DENIED".equals(status)) {
			applyStatusWithData(sale, "CANCELLATION_REQUEST_DENIED", data);
		}

		String action = null;

		switch (status) {
			case "CONFIRMED":
				action = "confirm";
				break;
			case "READY_FOR_PICKUP":
				action = "readyForPickup";
				break;
			case "DISPATCHED":
				action = "dispatch";
				break;
			case "CANCELLATION_REQUEST_DENIED":
				action = "denyCancellation";
				break;
			case "CANCELLED":
				// The cancellation body sends the justification as the reason, with code and mode
				// defaulting to SYSTEMIC_ISSUES and MANUAL.
				if (data.has("justification") && !data.isNull("justification"))
					json.put("reason", data.getString("justification"));

				json.put("code", data.optString("code", "SYSTEMIC_ISSUES"));
				json.put("mode", data.optString("mode", "MANUAL"));

				// A customer cancellation request is accepted; otherwise this side asks for the
				// cancellation.
				if ("ORDER_CANCELLATION_REQUEST".equals(sale.getSourceStatus())) {
					action = "acceptCancellation";
				} else {
					action = "requestCancellation";
				}
				break;
			case "DELIVERED":
				// DELIVERED posts nothing, but applyStatus still runs.
				break;
			default:
				throw new IntegrationException("Status inválido para integração " + this.getDisplayName());
		}

		if(!FormatUtils.isEmptyText(action)) {
			String code = matchesSale(sale) ? sale.getExternalCode() : sale.getLogisticId();
			// Posts to orders/{code}/{action}, choosing the code the same way as fetchOrderData.
			request(String.format("orders/%s/" + action, code), "POST", sale.getSourceCompany(), json.toString());
		}

		return applyStatus(sale, status);
	}

	@Override
	public String getExtraInfo() {
		return "CANCELLED";
	}

	@Override	
	public boolean isIgnoredStatus(String currentStatus) {
		return "CANCELLED".equals(currentStatus);
	}

	@Override
	public boolean isActiveStatus(String currentStatus) {
		return "CONFIRMED".equals(currentStatus);
	}

	@Override
	public String getTrigger() {
		return "CREATED";
	}

	@Override
	public List<String> getExtraStatuses() {
		return Collections.singletonList("CREATED");
	}

	@Override
	public List<String> getStatusSequence() {
		// fetchEvents returns only events whose type is in this list. PREPARING appears in
		// getStatusConfigs but not here.
		return Arrays.asList(
				"CREATED",
				"CONFIRMED",
				"READY_FOR_PICKUP",
				"DISPATCHED",
				"PICKUP_AREA_ASSIGNED",
				"PICKED_UP",
				"DELIVERED",
				"CONCLUDED",
				"CANCELLATION_REQUESTED",
				"CANCELLED",
				"ORDER_CANCELLATION_REQUEST");
	}

	@Override
	public boolean isFinalized(String currentStatus) {
		return Arrays.asList("CONCLUDED", "CANCELLED").contains(currentStatus);
	}

	@Override
	public Map<String, OrderStatus2> getStatusConfigs() {
		// Statuses with no local meaning map to UNDEFINED.
		return ImmutableMap.<String, OrderStatus2>builder().put("CREATED", OrderStatus2.PLACED)
				.put("CONFIRMED", OrderStatus2.CONFIRMED).put("PREPARING", OrderStatus2.PREPARATION_STARTED)
				.put("READY_FOR_PICKUP", OrderStatus2.READY).put("PICKUP_AREA_ASSIGNED", OrderStatus2.UNDEFINED)
				.put("DISPATCHED", OrderStatus2.DISPATCHED).put("PICKED_UP", OrderStatus2.PICKED_UP)
				.put("DELIVERED", OrderStatus2.DELIVERED).put("CANCELLATION_REQUESTED", OrderStatus2.UNDEFINED)
				.put("ORDER_CANCELLATION_REQUEST", OrderStatus2.UNDEFINED).put("CONCLUDED", OrderStatus2.CONCLUDED)
				.put("CANCELLED", OrderStatus2.CANCELLED).build();
	}

	@Override
	public void setIntegrationStatus(String integrationId, IntegrationStatus status) throws Exception {
		// Changing the integration status is not supported for this integration and always throws.
		throw new Exception("Não é possível alterar o status da integração " + this.getDisplayName());
	}

	public String requestWithAuth(String path, String method, String clientId, String body,
			final Filter<String, Boolean> filter) throws Exception {
		final AtomicInteger statusCode = new AtomicInteger();
		// Counts only authentication failures and missing tokens. Up to three tries are made
		// before giving up.
		int retry = 0;

		do {
			if (this.needsRefresh()) {
				this.onBeforeSync();
			}

			// Keys are reloaded first if they were cleared. A response without tokens clears them
			// again and uses up one try.
			JSONArray tokens = authKeys.optJSONArray("access_tokens");

			if (FormatUtils.isNull(tokens)) {
				this.onStatusSync();
				retry++;
				continue;
			}

			Map<String, String> headers = new HashMap<>();

			for (JSONObject token : (Iterable<JSONObject>) (Iterable) tokens) {
				String clientId2 = token.optString("client_id");

				if (FormatUtils.isEmptyText(clientId2)) {
					clientId2 = token.optString("app_shop_id");
				}

				// With an empty clientId every token matches, and the last one's headers win
				// because each overwrites the previous.
				if (!FormatUtils.isEmptyText(clientId) && !clientId.equals(clientId2))
					continue;

				// A token past its "expires_in" time triggers a key reload.
				Date expires = FormatUtils.parseDateTimeNoMillis(token.optString("expires_in"));

				if (!FormatUtils.isNull(expires)) {
					if (new Date().after(expires)) {
						this.onBeforeSync();
					}
				}

				headers.put("x-polling-merchants", clientId2);
				headers.put("Authorization", String.format("Bearer %s", token.optString("access_token")));
			}

			Exception ex2 = null;
			String result = null;

			try {
				// statusCode is filled in by sendRequest, which also receives the caller's filter.
				result = sendRequest(getBaseUrl("https://api.pedepronto.com.br/v1/"),
						path,
						method,
						body,
						headers,
						data -> data,
						filter,
						false,
						statusCode);
			} catch (Exception ex) {
				ex.printStackTrace();
				ex2 = ex;
			}

			int status = statusCode.get();

			// sem resposta ou não autorizado: descarta as chaves e tenta novamente
			if (status == 401 || status == 403 || status == 0) {
				this.onStatusSync();
				retry++;
				continue;
			}

			// Errors other than authentication ones are rethrown without retrying.
			if (!FormatUtils.isNull(ex2)) {
				throw ex2;
			}

			return result;
		} while (retry < 3);

		throw new Exception("Erro ao autenticar a integração " + this.getDisplayName());
	}

	public String request(String path, String method, String clientId, String body) throws Exception {
		// Plain request whose filter accepts every response.
		return requestWithAuth(path, method, clientId, body, response -> true);
	}
}
