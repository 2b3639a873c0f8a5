/*
 * Plain JSON model of a MyTapp visit: bar, visit and person ids, a post-pay limit, start and end
 * strings, a device id, a CNPJ and a type. Customer.unwrapRecord reads these through getVisits and
 * uses only visitEnd and deviceId. The first visit with a null or empty visitEnd supplies the
 * customer's device id in lower case.
 */
package core.mytapp.sale;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class Visit implements JsonModel<Visit> {

    @SerializedName("bar_id")
    private Integer barId;

    @SerializedName("limitpostpay")
    private Double limitPostpay;

    @SerializedName("visit_start")
    private String visitStart;

    /**
     * Kept as received; Customer lower-cases it when copying it to the entity.
     */
    @SerializedName("device_id")
    private String deviceId;

    /**
     * A null or empty end marks the visit as open for Customer.unwrapRecord, and any other text
     * counts as ended.
     */
    @SerializedName("visit_end")
    private String visitEnd;

    @SerializedName("visit_id")
    private Integer visitId;

    @SerializedName("cnpj")
    private String cnpj;

    @SerializedName("type")
    private String type;

    @SerializedName("person_id")
    private String personId;

    public Integer getBarId() {
        return barId;
    }

    public void setBarId(Integer barId) {
        this.barId = barId;
    }

    public Double getLimitPostpay() {
        return limitPostpay;
    }

    public void setLimitPostpay(Double limitPostpay) {
        this.limitPostpay = limitPostpay;
    }

    public String getVisitStart() {
        return visitStart;
    }

    public void setVisitStart(String visitStart) {
        this.visitStart = visitStart;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getVisitEnd() {
        return visitEnd;
    }

    public void setVisitEnd(String visitEnd) {
        this.visitEnd = visitEnd;
    }

    public Integer getVisitId() {
        return visitId;
    }

    public void setVisitId(Integer visitId) {
        this.visitId = visitId;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }
}
