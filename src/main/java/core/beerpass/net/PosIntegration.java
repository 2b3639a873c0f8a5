/*
 * Holds the settings that link the point of sale to an outside integration, each read from the
 * JSON key in its SerializedName. Some fields say where to connect (source, url, token, bar and
 * POS ids) and others are switches for behaviour. Every field has a plain getter and setter, so
 * any caller can change a value after loading. isNotTabRegistration is the only method that
 * derives a value.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;
import core.model.JsonModel;

public class PosIntegration implements JsonModel<PosIntegration> {

    @SerializedName("source")
    private String source;
    @SerializedName("url")
    private String url;
    @SerializedName("token")
    private String token;
    @SerializedName("bar_id")
    private String barId;
    /**
     * Primitive flags like this start as false, so an unset flag reads as switched off and cannot
     * be told apart from an explicit false.
     */
    @SerializedName("postpaid")
    private boolean postpaid;
    @SerializedName("automatic_sale")
    private boolean automaticSale;
    @SerializedName("flg_integration_attendance")
    private boolean integrationAttendance;
    @SerializedName("flg_sale_closing_in_attendance")
    private boolean saleClosingInAttendance;
    @SerializedName("flg_sync_attributes")
    private boolean syncAttributes;
    /**
     * Boxed Integer, unlike the flags, so this and posId stay null when never set and the getters
     * pass that null through; unboxing one into an int would then throw.
     */
    @SerializedName("time_pending_consumptions")
    private Integer timePendingConsumptions;
    @SerializedName("pos_id")
    private Integer posId;

    @SerializedName("tab_registration_type")
    private String tabRegistrationType;

    @SerializedName("using_phone")
    private boolean usingPhone;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getBarId() {
        return barId;
    }

    public void setBarId(String barId) {
        this.barId = barId;
    }

    public boolean isPostpaid() {
        return postpaid;
    }

    public void setPostpaid(boolean postpaid) {
        this.postpaid = postpaid;
    }

    public boolean isAutomaticSale() {
        return automaticSale;
    }

    public void setAutomaticSale(boolean automaticSale) {
        this.automaticSale = automaticSale;
    }

    public boolean isIntegrationAttendance() {
        return integrationAttendance;
    }

    public void setIntegrationAttendance(boolean integrationAttendance) {
        this.integrationAttendance = integrationAttendance;
    }

    public boolean isSaleClosingInAttendance() {
        return saleClosingInAttendance;
    }

    public void setSaleClosingInAttendance(boolean saleClosingInAttendance) {
        this.saleClosingInAttendance = saleClosingInAttendance;
    }

    public boolean isSyncAttributes() {
        return syncAttributes;
    }

    public void setSyncAttributes(boolean syncAttributes) {
        this.syncAttributes = syncAttributes;
    }

    public Integer getTimePendingConsumptions() {
        return timePendingConsumptions;
    }

    public void setTimePendingConsumptions(Integer timePendingConsumptions) {
        this.timePendingConsumptions = timePendingConsumptions;
    }

    public Integer getPosId() {
        return posId;
    }

    public void setPosId(Integer posId) {
        this.posId = posId;
    }

    public String getTabRegistrationType() {
        return tabRegistrationType;
    }

    public boolean isNotTabRegistration(){
        // The literal sits on the left of equals, so a null type makes equals return false instead
        // of throwing, and the method then returns true. For example, "TAB" gives false, while
        // "tab" gives true because the match is case-sensitive.
        return !"TAB".equals(getTabRegistrationType());
    }

    public void setTabRegistrationType(String tabRegistrationType) {
        this.tabRegistrationType = tabRegistrationType;
    }

    public boolean isUsingPhone() {
        return usingPhone;
    }

    public void setUsingPhone(boolean usingPhone){
        this.usingPhone = usingPhone;
    }
}
