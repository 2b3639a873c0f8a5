package core.enums;

import core.integration.OrderStatus2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Códigos dos detalhes de status de venda (delivery-status-detail), com o status padrão de pedido de cada um.
 */
public enum OrderStatus {
    SCHEDULED(OrderStatus2.SCHEDULED),
    PLACED(OrderStatus2.PLACED),
    SCHEDULED_CONFIRMED(OrderStatus2.SCHEDULED_CONFIRMED),
    CONFIRMED(OrderStatus2.CONFIRMED),
    PREPARATION_STARTED(OrderStatus2.PREPARATION_STARTED),
    READY(OrderStatus2.READY),
    READY_FOR_DELIVER(OrderStatus2.READY_FOR_DELIVER),
    READY_FOR_PICKUP(OrderStatus2.READY_FOR_PICKUP),
    DISPATCHED(OrderStatus2.DISPATCHED),
    DISPATCHED_OR_READY_FOR_PICKUP(OrderStatus2.DISPATCHED_OR_READY_FOR_PICKUP),
    PICKED_UP(OrderStatus2.PICKED_UP),
    DELIVERED(OrderStatus2.DELIVERED),
    REJECTED(OrderStatus2.REJECTED),
    CONCLUDED(OrderStatus2.CONCLUDED),
    CANCELLED(OrderStatus2.CANCELLED);

    private final OrderStatus2 status;

    OrderStatus(OrderStatus2 status) {
        this.status = status;
    }

    public static OrderStatus fromName(String name) {
        for (OrderStatus item : values()) {
            if (item.name().equalsIgnoreCase(name)) return item;
        }
        return null;
    }

    public static Map<String, OrderStatus2> toMap() {
        Map<String, OrderStatus2> map = new LinkedHashMap<>();
        for (OrderStatus item : values()) {
            map.put(item.name(), item.getStatus());
        }
        return map;
    }

    public OrderStatus2 getStatus() {
        return status;
    }
}
