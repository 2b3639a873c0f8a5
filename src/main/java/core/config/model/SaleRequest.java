/*
 * Identifies a sale to process, with its point-of-sale status, sat id, app id and print point,
 * plus print, fallback and sleep flags. isValid requires only a non-empty sale id.
 */
package core.config.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class SaleRequest implements JsonModel<SaleRequest> {

    @SerializedName("pos_status_id")
    private String posStatusId;

    @SerializedName("sale_id")
    private String saleId;

    /**
     * print, fallback and sleep are primitives, so they read as false when missing from the JSON.
     */
    @SerializedName("print")
    private boolean print;

    @SerializedName("fallback")
    private boolean fallback;

    @SerializedName("sleep")
    private boolean sleep;

    @SerializedName("sat_id")
    private String satId;

    @SerializedName("app_id")
    private Integer appId;

    @SerializedName("print_point_id")
    private String printPointId;

    public SaleRequest() {
    }

    public String getPosStatusId() {
        return posStatusId;
    }

    public String getSaleId() {
        return saleId;
    }

    public boolean isPrint() {
        return print;
    }

    public boolean isFallback() {
        return fallback;
    }

    public boolean isSleep() {
        return sleep;
    }

    public String getSatId() {
        return satId;
    }

    public Integer getAppId() {
        return appId;
    }

    public String getPrintPointId() {
        return printPointId;
    }

    /**
     * This is the only setter, letting a caller fill or replace the print point after the request
     * is read.
     */
    public void setPrintPointId(String printPointId) {
        this.printPointId = printPointId;
    }

    @Override
    public boolean isValid() {
        boolean result = true;

        if (getSaleId() == null || getSaleId().isEmpty())
            return false;

        return result;
    }

}
