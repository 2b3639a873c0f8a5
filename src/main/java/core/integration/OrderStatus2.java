/*
 * Defines internal order statuses, each tied to a cash register group and the order types it
 * applies to, and resolves a status to a key in a name-to-status map. getPrevious gives a single
 * predecessor chain, and getTransitions gives fallback statuses to try when an exact match is
 * missing. resolveStatus walks back along the predecessors, trying each status and then its
 * fallbacks. precedes uses the same chain, and toAction runs resolveStatus on OrderStatus.toMap()
 * to pick an OrderStatus.
 */
package core.integration;

import com.google.common.collect.ImmutableMap;

import app.system.FormatUtils;
import core.enums.CashRegisterStatus;
import core.enums.OrderStatus;
import core.enums.OrderType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public enum OrderStatus2 {
	
	UNDEFINED(CashRegisterStatus.OPEN, OrderType.WITHDRAWAL, OrderType.DELIVERY),
	
	SCHEDULED(CashRegisterStatus.OPEN, OrderType.WITHDRAWAL, OrderType.DELIVERY),
	
	PLACED(CashRegisterStatus.OPEN, OrderType.WITHDRAWAL, OrderType.DELIVERY),
	
	SCHEDULED_CONFIRMED(CashRegisterStatus.OPEN, OrderType.WITHDRAWAL, OrderType.DELIVERY),	
	
	CONFIRMED(CashRegisterStatus.OPEN , OrderType.WITHDRAWAL, OrderType.DELIVERY),	

	PREPARATION_STARTED(CashRegisterStatus.OPEN , OrderType.WITHDRAWAL, OrderType.DELIVERY),
	
	READY(CashRegisterStatus.OPEN , OrderType.WITHDRAWAL, OrderType.DELIVERY),	

	READY_FOR_DELIVER(CashRegisterStatus.OPEN , OrderType.DELIVERY),

	READY_FOR_PICKUP(CashRegisterStatus.OPEN , OrderType.WITHDRAWAL),	

	DISPATCHED(CashRegisterStatus.OPEN , OrderType.DELIVERY),

	DISPATCHED_OR_READY_FOR_PICKUP(CashRegisterStatus.OPEN , OrderType.WITHDRAWAL, OrderType.DELIVERY),

	PICKED_UP(CashRegisterStatus.OPEN , OrderType.WITHDRAWAL),
	
	DELIVERED(CashRegisterStatus.OPEN , OrderType.WITHDRAWAL, OrderType.DELIVERY),
	
	REJECTED(CashRegisterStatus.CANCELED, OrderType.WITHDRAWAL, OrderType.DELIVERY),	
	
	CONCLUDED(CashRegisterStatus.CLOSED, OrderType.WITHDRAWAL, OrderType.DELIVERY),			

	CANCELLED(CashRegisterStatus.CANCELED , OrderType.WITHDRAWAL, OrderType.DELIVERY);		
	
	/**
	 * group feeds getCode, and types limits which order types a status can be resolved for.
	 */
	final CashRegisterStatus group;
	final List<OrderType> types;
	
	OrderStatus2(CashRegisterStatus group, OrderType... types) {
		this.group = group;
		this.types = Arrays.asList(types);
	}

	public CashRegisterStatus getGroup() {
		return group;
	}

	public List<OrderType> getTypes() {
		return types;
	}
	
	public boolean supportsType(OrderType type) {
		return getTypes().contains(type);
	}

	/**
	 * Null only when group is null, and every constant here sets one.
	 */
	public Integer getCode() {
		return FormatUtils.isNull(group) ? null : group.getValue();
	}
	
	/**
	 * Statuses with no entry, such as PLACED, SCHEDULED, READY, REJECTED or CANCELLED, have no
	 * predecessor and end the chain. The map is rebuilt on every call.
	 */
	public static OrderStatus2 getPrevious(OrderStatus2 key) {
		return ImmutableMap.<OrderStatus2, OrderStatus2>builder()
				.put(OrderStatus2.CONCLUDED, OrderStatus2.DELIVERED)
				.put(OrderStatus2.DELIVERED, OrderStatus2.DISPATCHED)
				.put(OrderStatus2.PICKED_UP, OrderStatus2.DISPATCHED)
				.put(OrderStatus2.DISPATCHED_OR_READY_FOR_PICKUP, OrderStatus2.READY)
				.put(OrderStatus2.DISPATCHED, OrderStatus2.READY)
				.put(OrderStatus2.READY_FOR_PICKUP, OrderStatus2.PREPARATION_STARTED)
				.put(OrderStatus2.READY_FOR_DELIVER, OrderStatus2.PREPARATION_STARTED)
				.put(OrderStatus2.PREPARATION_STARTED, OrderStatus2.CONFIRMED)	
				.put(OrderStatus2.SCHEDULED_CONFIRMED, OrderStatus2.SCHEDULED)				
				.put(OrderStatus2.CONFIRMED, OrderStatus2.PLACED)
				.build().get(key);
	}
	
	/**
	 * Fallbacks are tried in array order; statuses without an entry have none. The map is rebuilt
	 * on every call.
	 */
	public static Map<OrderStatus2, OrderStatus2[]> getTransitions() {
		return ImmutableMap.<OrderStatus2, OrderStatus2[]>builder()
				.put(OrderStatus2.SCHEDULED, new OrderStatus2[] { 
						OrderStatus2.PLACED })
				.put(OrderStatus2.SCHEDULED_CONFIRMED, new OrderStatus2[] { 
						OrderStatus2.PLACED })
				.put(OrderStatus2.CONFIRMED, new OrderStatus2[] { 
						OrderStatus2.PREPARATION_STARTED})
				.put(OrderStatus2.PREPARATION_STARTED, new OrderStatus2[] { 
						OrderStatus2.CONFIRMED})
				.put(OrderStatus2.READY, new OrderStatus2[] {
						OrderStatus2.READY_FOR_DELIVER,
						OrderStatus2.READY_FOR_PICKUP})
				.put(OrderStatus2.READY_FOR_DELIVER, new OrderStatus2[] {
						OrderStatus2.READY,
						OrderStatus2.READY_FOR_PICKUP})	
				.put(OrderStatus2.READY_FOR_PICKUP, new OrderStatus2[] {
						OrderStatus2.READY,
						OrderStatus2.READY_FOR_DELIVER})									
				.put(OrderStatus2.DISPATCHED, new OrderStatus2[] {
						OrderStatus2.DISPATCHED_OR_READY_FOR_PICKUP})
				.put(OrderStatus2.DISPATCHED_OR_READY_FOR_PICKUP, new OrderStatus2[] {
						OrderStatus2.DISPATCHED})			
				.put(OrderStatus2.PICKED_UP, new OrderStatus2[] {
						OrderStatus2.DELIVERED,
						OrderStatus2.CONCLUDED})		
				.put(OrderStatus2.DELIVERED, new OrderStatus2[] { 
						OrderStatus2.PICKED_UP,
						OrderStatus2.CONCLUDED })	
				.put(OrderStatus2.CONCLUDED, new OrderStatus2[] { 
						OrderStatus2.PICKED_UP,
						OrderStatus2.DELIVERED } )
				.put(OrderStatus2.REJECTED, new OrderStatus2[] { 
						OrderStatus2.CANCELLED })
				.put(OrderStatus2.CANCELLED, new OrderStatus2[] { 
						OrderStatus2.REJECTED })						
				.build();
	}
	
	/**
	 * Returns the first key whose value is status, but only if status supports type. When several
	 * keys share a status, the one returned depends on the map's iteration order. A null map, a
	 * null or UNDEFINED status, or a null type gives null.
	 */
	private static String findKeyFor(Map<String, OrderStatus2> map, OrderStatus2 status, OrderType type) {
		if (FormatUtils.isNull(map)) {
			return null;
		}
		if (FormatUtils.isNull(status) || OrderStatus2.UNDEFINED.equals(status)) {
			return null;
		}
		if (FormatUtils.isNull(type)) {
			return null;
		}
		return map.entrySet().stream()
				.filter(x -> x.getValue().equals(status) && x.getValue().supportsType(type))
				.map(Map.Entry::getKey)
				.findFirst()
				.orElse(null);
	}
	
	/**
	 * Tries this status first, then each fallback from getTransitions in array order, and returns
	 * the first key found.
	 */
	private String findReachable(Map<String, OrderStatus2> map, OrderType type) {
		if (OrderStatus2.UNDEFINED.equals(this)) {
			return null;
		}
		String key = findKeyFor(map, this, type);
		if (!FormatUtils.isEmptyText(key)) {
			return key;
		}
		OrderStatus2[] transitions = getTransitions().get(this);
		if (FormatUtils.isNull((Object) transitions)) {
			return null;
		}
		for (OrderStatus2 transition : transitions) {
			key = findKeyFor(map, transition, type);
			if (!FormatUtils.isEmptyText(key)) {
				return key;
			}
		}
		return null;
	}
	
	/**
	 * Example: DISPATCHED for DELIVERY with no DISPATCHED key tries
	 * DISPATCHED_OR_READY_FOR_PICKUP. It then moves to the predecessor READY and its fallbacks
	 * READY_FOR_DELIVER and READY_FOR_PICKUP, the last filtered out because it lacks DELIVERY.
	 * READY has no predecessor, so null is returned.
	 */
	public String resolveStatus(Map<String, OrderStatus2> map, OrderType type) {
		for (OrderStatus2 current = this; !FormatUtils.isNull(current); current = getPrevious(current)) {
			String key = current.findReachable(map, type);
			if (!FormatUtils.isEmptyText(key)) {
				return key;
			}
		}
		return null;
	}
	
	/**
	 * Returns false when value equals this or appears among this status's predecessors, and true
	 * otherwise, including for statuses off the chain. Example: CONCLUDED.precedes(DELIVERED) is
	 * false because DELIVERED is CONCLUDED's predecessor.
	 */
	public boolean precedes(OrderStatus2 value) {
		if (FormatUtils.isNull(value) || equals(value)) {
			return false;
		}
		OrderStatus2 current = this;
		while (!FormatUtils.isNull(current)) {
			current = getPrevious(current);
			if (value.equals(current)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null when no key resolves for type.
	 */
	public OrderStatus toAction(OrderType type) {
		final String key = resolveStatus(OrderStatus.toMap(), type);
		return FormatUtils.isEmptyText(key) ? null : OrderStatus.fromName(key);
	}	
}
