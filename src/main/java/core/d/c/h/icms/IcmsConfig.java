/*
 * Binds one JSON configuration object to fields: scalar rates and texts, five yes/no flags, four
 * nested single group objects and four lists of per-entry groups, each tied to its key by
 * SerializedName. Nested objects and lists are held by reference, so changing a group reached
 * through a getter changes this config. The four list getters create and keep an empty list on
 * first use when the field is null, so callers can iterate or add without a null check. Every
 * other getter returns its field unchanged, null included.
 */
package core.d.c.h.icms;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import core.model.JsonModel;

public class IcmsConfig implements JsonModel<IcmsConfig> {
    @SerializedName("id")
    private Integer configId;
    @SerializedName("name")
    private String configName;
    /**
     * Rates are boxed Doubles: a key missing from the JSON leaves null, not 0, and unboxing
     * without a check throws NullPointerException. The same holds for percentCredSn and
     * percentIcmsUf.
     */
    @SerializedName("percent_icms")
    private Double percentIcms;
    @SerializedName("percent_cred_sn")
    private Double percentCredSn;
    @SerializedName("additional_info")
    private String additionalInfo;
    /**
     * The flg_ fields are primitive, so an absent key reads as false and cannot be told apart from
     * an explicit false.
     */
    @SerializedName("flg_isento_no_estado")
    private boolean exemptInState;
    @SerializedName("flg_default")
    private boolean defaultFlag;
    @SerializedName("flg_partilha_interestadual")
    private boolean interstatePartition;
    @SerializedName("flg_nfe_service_tax")
    private boolean nfeServiceTax;
    @SerializedName("flg_st_interestadual")
    private boolean interstateSt;
    /**
     * Each nested group stays null when its JSON object is absent. Unlike the lists, their getters
     * fill in no default, so callers must null-check.
     */
    @SerializedName("icms_group_tributario")
    private TributaryGroup tributaryGroup;
    @SerializedName("icms_group_st")
    private StGroup stGroup;
    @SerializedName("icms_group_determinacao_bc")
    private BcDeterminationGroup bcDeterminationGroup;
    @SerializedName("icms_group_consumidor_final")
    private ConsumerFinalGroup consumerFinalGroup;
    /**
     * Any of the four lists may be null after parsing if its key is absent. Read them through the
     * getters, which replace null with an empty list.
     */
    @SerializedName("icms_groups_interestadual")
    private List<InterstateGroup> interstateGroups;
    @SerializedName("icms_groups_st_interestadual")
    private List<InterstateStGroup> interstateStGroups;
    @SerializedName("icms_groups_padrao_uf")
    private List<DefaultUfGroup> defaultUfGroups;
    @SerializedName("icms_groups_fcp")
    private List<FcpGroup> fcpGroups;
    @SerializedName("mot_des_icms")
    private String icmsExemptionReason;
    @SerializedName("percent_icms_uf")
    private Double percentIcmsUf;
    /**
     * Kept as raw text; nothing here parses or interprets it.
     */
    @SerializedName("deleted_at")
    private String deletedAt;

    public Integer getConfigId() {
        return configId;
    }

    public void setConfigId(Integer configId) {
        this.configId = configId;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public Double getPercentIcms() {
        return percentIcms;
    }

    public void setPercentIcms(Double percentIcms) {
        this.percentIcms = percentIcms;
    }

    public Double getPercentCredSn() {
        return percentCredSn;
    }

    public void setPercentCredSn(Double percentCredSn) {
        this.percentCredSn = percentCredSn;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public boolean getExemptInState() {
        return exemptInState;
    }

    public void setExemptInState(boolean exemptInState) {
        this.exemptInState = exemptInState;
    }

    public boolean getDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public boolean getInterstatePartition() {
        return interstatePartition;
    }

    public void setInterstatePartition(boolean interstatePartition) {
        this.interstatePartition = interstatePartition;
    }

    public boolean getNfeServiceTax() {
        return nfeServiceTax;
    }

    public void setNfeServiceTax(boolean nfeServiceTax) {
        this.nfeServiceTax = nfeServiceTax;
    }

    public boolean getInterstateSt() {
        return interstateSt;
    }

    public void setInterstateSt(boolean interstateSt) {
        this.interstateSt = interstateSt;
    }

    public TributaryGroup getTributaryGroup() {
        return tributaryGroup;
    }

    public void setTributaryGroup(TributaryGroup tributaryGroup) {
        this.tributaryGroup = tributaryGroup;
    }

    public StGroup getStGroup() {
        return stGroup;
    }

    public void setStGroup(StGroup stGroup) {
        this.stGroup = stGroup;
    }

    public BcDeterminationGroup getBcDeterminationGroup() {
        return bcDeterminationGroup;
    }

    public void setBcDeterminationGroup(BcDeterminationGroup bcDeterminationGroup) {
        this.bcDeterminationGroup = bcDeterminationGroup;
    }

    public ConsumerFinalGroup getConsumerFinalGroup() {
        return consumerFinalGroup;
    }

    public void setConsumerFinalGroup(ConsumerFinalGroup consumerFinalGroup) {
        this.consumerFinalGroup = consumerFinalGroup;
    }

    public List<InterstateGroup> getInterstateGroups() {
        // Creates and stores the list on the first call that finds null, so later calls return
        // that same instance and items added to it stay on this config. For example, JSON without
        // icms_groups_interestadual leaves the field null; after getInterstateGroups().add(g), the
        // next call returns a list holding g.
        if (this.interstateGroups == null)
            this.interstateGroups = new ArrayList<>();
        return interstateGroups;
    }

    /**
     * Stores the given reference as is, so the caller's list becomes this config's list. Passing
     * null makes the next getter call create a fresh empty list.
     */
    public void setInterstateGroups(List<InterstateGroup> interstateGroups) {
        this.interstateGroups = interstateGroups;
    }

    public List<InterstateStGroup> getInterstateStGroups() {
        // Same lazy fill as getInterstateGroups, applied to the interstateStGroups list.
        if(this.interstateStGroups == null)
            this.interstateStGroups = new ArrayList<>();
        return interstateStGroups;
    }

    public void setInterstateStGroups(List<InterstateStGroup> interstateStGroups) {
        this.interstateStGroups = interstateStGroups;
    }

    public List<DefaultUfGroup> getDefaultUfGroups() {
        // Same lazy fill, so a config parsed without icms_groups_padrao_uf still returns an empty,
        // modifiable list here.
        if(this.defaultUfGroups == null)
            this.defaultUfGroups = new ArrayList<>();
        return defaultUfGroups;
    }

    public void setDefaultUfGroups(List<DefaultUfGroup> defaultUfGroups) {
        this.defaultUfGroups = defaultUfGroups;
    }

    public List<FcpGroup> getFcpGroups() {
        // Same lazy fill; the list created here is stored, so additions to it are kept.
        if(this.fcpGroups == null)
            this.fcpGroups = new ArrayList<>();
        return fcpGroups;
    }

    public void setFcpGroups(List<FcpGroup> fcpGroups) {
        this.fcpGroups = fcpGroups;
    }

    public String getIcmsExemptionReason() {
        return icmsExemptionReason;
    }

    public void setIcmsExemptionReason(String icmsExemptionReason) {
        this.icmsExemptionReason = icmsExemptionReason;
    }

    public Double getPercentIcmsUf() {
        return percentIcmsUf;
    }

    public void setPercentIcmsUf(Double percentIcmsUf) {
        this.percentIcmsUf = percentIcmsUf;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
}
