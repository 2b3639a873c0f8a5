package core.data.model.sales;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Status de pedido de venda (coleção "deliveryStatus") com os seus detalhes.
 */
@Getter
@Setter
public class DeliveryStatus implements JsonModel<DeliveryStatus> {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("order")
    private Integer order;

    @SerializedName("details")
    private List<DeliveryStatusItem> details = new ArrayList<>();

    @SerializedName("deleted_at")
    private String deletedAt;

    @Override
    public String getKey() {
        return id;
    }

    public DeliveryStatusItem findDetail(String detailId) {
        for (DeliveryStatusItem detail : getDetails()) {
            if (detail.getId() != null && detail.getId().equals(detailId)) {
                return detail;
            }
        }
        return null;
    }
}
