package core.data.model.label;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Modelo de etiqueta (coleção "labels") com os seus campos e seções.
 */
@Getter
@Setter
public class Label implements JsonModel<Label> {

    @SerializedName("id")
    private String id;

    @SerializedName("key")
    private String key;

    @SerializedName("id_web")
    private String idWeb;

    @SerializedName("code")
    private String code;

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private String type;

    @SerializedName("width")
    private String width;

    @SerializedName("height")
    private String height;

    @SerializedName("label_width")
    private String labelWidth;

    @SerializedName("label_height")
    private String labelHeight;

    @SerializedName("column_gap")
    private String columnGap;

    @SerializedName("columns_per_row")
    private String columnsPerRow;

    @SerializedName("spacing")
    private String spacing;

    @SerializedName("back_feed")
    private String backFeedValue;

    @SerializedName("direction")
    private boolean direction;

    @SerializedName("items")
    private List<LabelItem> items = new ArrayList<>();

    @SerializedName("sections")
    private List<LabelPart> sections = new ArrayList<>();

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("deleted_at")
    private String deletedAt;

    public List<LabelItem> getItems() {
        return items;
    }

    public List<LabelPart> getParts() {
        return getSections();
    }

    // Campos da seção informada; sem seção, os campos soltos da etiqueta
    public List<LabelItem> getItems(LabelPart part) {
        String sectionId = part == null ? null : part.getId();
        return getItems().stream()
                .filter(item -> Objects.equals(FormatUtils.isEmptyText(item.getSectionId()) ? null : item.getSectionId(), sectionId))
                .collect(Collectors.toList());
    }

    public Label toDocument() {
        if (FormatUtils.isEmptyText(key)) {
            setKey(id);
        }
        if (FormatUtils.isEmptyText(createdAt)) {
            setCreatedAt(FormatUtils.nowDateTimeMillis());
        }
        setUpdatedAt(FormatUtils.nowDateTimeMillis());
        return this;
    }

    @Override
    public Label requireInstance() {
        return toDocument();
    }

    public Label toDeletedDocument() {
        if (FormatUtils.isEmptyText(deletedAt)) {
            setDeletedAt(FormatUtils.nowDateTimeMillis());
        }
        return toDocument();
    }
}
