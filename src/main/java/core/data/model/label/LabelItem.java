package core.data.model.label;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

/**
 * Campo impresso num modelo de etiqueta (label-infos): texto ou código de barras.
 */
@Getter
@Setter
public class LabelItem implements JsonModel<LabelItem> {

    @SerializedName("label_section_id")
    private String sectionId;

    @SerializedName("type")
    private String type;

    @SerializedName("text")
    private String text;

    @SerializedName("code")
    private String code;

    @SerializedName("font")
    private String font;

    @SerializedName("font_size")
    private Integer fontSize;

    @SerializedName("char_width")
    private String charWidth;

    @SerializedName("offset_x")
    private String offsetX;

    @SerializedName("offset_y")
    private String offsetY;

    @SerializedName("line_spacing")
    private String lineSpacing;

    @SerializedName("spacing_before")
    private String spacingBefore;

    @SerializedName("spacing_after")
    private String spacingAfter;

    @SerializedName("barcode_width")
    private String barcodeWidth;

    @SerializedName("wide_bar_width")
    private String wideBarWidth;

    @SerializedName("fine_bar_width")
    private String fineBarWidth;

    @SerializedName("show_text")
    private Boolean showText;
}
