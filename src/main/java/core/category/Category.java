package core.category;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

/**
 * Conta do plano de contas (coleção "accountPlan"), usada nas movimentações de caixa.
 */
@Getter
@Setter
public class Category implements JsonModel<Category> {

    @SerializedName("remote_id")
    private String remoteId;

    @SerializedName("name")
    private String name;

    @SerializedName("normalize_name")
    private String normalizeName;

    @SerializedName("type")
    private String type;

    @SerializedName("available_for_pdv")
    private Boolean availableForPdv;

    @SerializedName("deleted_at")
    private String deletedAt;

    @Override
    public String getKey() {
        return remoteId;
    }

    public void setName(String name) {
        this.name = name;
        this.normalizeName = FormatUtils.isNull(name) ? null : FormatUtils.stripAccents(name).toLowerCase();
    }
}
