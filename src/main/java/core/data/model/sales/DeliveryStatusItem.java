package core.data.model.sales;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

/**
 * Detalhe de um status de pedido (delivery-status-detail); "code" é um código de core.enums.OrderStatus.
 */
@Getter
@Setter
public class DeliveryStatusItem implements JsonModel<DeliveryStatusItem> {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("code")
    private String code;

    @SerializedName("order")
    private Integer order;

    @SerializedName("deleted_at")
    private String deletedAt;

    @Override
    public String getKey() {
        return id;
    }
}
