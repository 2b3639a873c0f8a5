/*
 * Display settings for an order panel parsed from JSON: visibility flags, labels for pending and
 * completed states, a delivery time limit, colors, a background image and a url. With no setters,
 * values come only from deserialization, and the getters return them unchanged with no defaults or
 * checks.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class OrderPanel implements JsonModel<OrderPanel> {

    /**
     * Flags stay false when their keys are missing from the JSON.
     */
    @SerializedName("flg_password_panel")
    private boolean flgPasswordPanel;

    @SerializedName("show_last_password")
    private boolean showLastPassword;

    @SerializedName("show_status_pending")
    private boolean showStatusPending;

    @SerializedName("show_customer_name")
    private boolean showCustomerName;

    /**
     * Labels stay null when absent, since no default is supplied.
     */
    @SerializedName("name_status_pending")
    private String nameStatusPending;

    @SerializedName("name_status_completed")
    private String nameStatusCompleted;

    /**
     * Primitive int, so a missing key reads as 0; the code sets no unit for it.
     */
    @SerializedName("max_time_to_delivered")
    private int maxTimeToDelivered;

    /**
     * Colors and the image are kept as the raw strings sent; nothing here parses or validates
     * them.
     */
    @SerializedName("font_color")
    private String fontColor;

    @SerializedName("background_color")
    private String backgroundColor;

    @SerializedName("background_image")
    private String backgroundImage;

    /**
     * Pending and concluded entries each get their own background and font color.
     */
    @SerializedName("pending_status_background_color")
    private String pendingStatusBackgroundColor;

    @SerializedName("concluded_status_background_color")
    private String concludedStatusBackgroundColor;

    @SerializedName("pending_status_font_color")
    private String pendingStatusFontColor;

    @SerializedName("concluded_status_font_color")
    private String concludedStatusFontColor;

    @SerializedName("url")
    private String url;

    public boolean isFlgPasswordPanel() {
        return flgPasswordPanel;
    }

    public boolean isShowLastPassword() {
        return showLastPassword;
    }

    public boolean isShowStatusPending() {
        return showStatusPending;
    }

    public boolean isShowCustomerName() {
        return showCustomerName;
    }

    public String getNameStatusPending() {
        return nameStatusPending;
    }

    public String getNameStatusCompleted() {
        return nameStatusCompleted;
    }

    public int getMaxTimeToDelivered() {
        return maxTimeToDelivered;
    }

    public String getFontColor() {
        return fontColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getPendingStatusBackgroundColor() {
        return pendingStatusBackgroundColor;
    }

    public String getConcludedStatusBackgroundColor() {
        return concludedStatusBackgroundColor;
    }

    public String getPendingStatusFontColor() {
        return pendingStatusFontColor;
    }

    public String getConcludedStatusFontColor() {
        return concludedStatusFontColor;
    }

    public String getUrl() {
        return url;
    }
}
