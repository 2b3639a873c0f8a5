/*
 * Two-way mapping between the integration's customer payload and the repository customer.
 * wrapRecord fills this object through fillFrom, and unwrapRecord writes it back onto a repository
 * model and flags that model pending sync when either side is invalid. Several getters normalize
 * values on read: lowercased tags, digits-only phone, single-letter gender and a sign-flipped
 * postpaid balance. Settings decide whether the identifier lives in the RFID tag or the tab id,
 * and whether the phone is used as the customer reference.
 */
package core.consumption.model;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import app.validation.rule.CnpjRule;
import app.validation.rule.CpfRule;
import app.validation.rule.EmailRule;
import app.validation.rule.PhoneValidator;
import core.data.model.customer.CustomerContact;
import core.enums.FieldType;
import core.integration3.tap.ConfigurableIntegration;

import java.math.BigDecimal;

import static app.system.FormatUtils.digitsOnly;
import static app.system.FormatUtils.doubleToDecimalOrZero;
import static app.system.FormatUtils.isEmptyText;
import static app.system.FormatUtils.isNull;
import static app.system.FormatUtils.parseDateOnly;
import static app.system.FormatUtils.randomUuid;

public class Customer extends ConfigurableIntegration<Customer> {

    /**
     * Returned as getKey, and written to the repository model's integration addinfo by
     * unwrapRecord.
     */
    @SerializedName("uid") private String customerId;
    @Validate(required = true)
    @SerializedName("consumerReference") private String customerReference;
    @SerializedName("plan") private String plan;
    @SerializedName("hasConsumptionLimit") private Boolean hasConsumptionLimit;
    @SerializedName("idTab") private String tabId;
    @SerializedName("rfid") private String rfidTag;
    @Validate(required = true)
    @SerializedName("name") private String customerName;
    @Validate(type = FieldType.PHONE)
    @SerializedName("cellphone") private String cellphone;
    @Validate(type = FieldType.EMAIL)
    @SerializedName("email") private String email;
    /**
     * Holds the external value; callers read and write the single-letter form through the
     * accessors.
     */
    @Validate(allowedValues = { "male", "female", "other" })
    @SerializedName("gender") private String gender;
    @SerializedName("birthdate") private String birthdate;
    @SerializedName("region") private Address address;
    @SerializedName("source") private String source;
    @SerializedName("accountBalance") private Double balance;

    @Override
    public String getKey() {
        return getCustomerId();
    }

    @Override
    public String getSubtitle() {
        return getCustomerReferenceValue();
    }

    @Override
    public String getLabel2() {
        // Same rule as Account.getTag, but over the lowercased, null-when-empty getters.
        return getSettings().isNotTabRegistration() ? getRfidTag() : getTabId();
    }

    @Override
    public Double getFallbackValue() {
        return getBalanceValue();
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerReferenceValue() {
        return customerReference;
    }

    public void setCustomerReferenceValue(String value) {
        this.customerReference = value;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public boolean isPostpaid() {
        return "postpaid".equals(getPlan());
    }

    public Boolean getHasConsumptionLimit() {
        return hasConsumptionLimit;
    }

    public void setHasConsumptionLimit(Boolean hasConsumptionLimit) {
        this.hasConsumptionLimit = hasConsumptionLimit;
    }

    public String getTabId() {
        // Empty tab ids read as null and others are lowercased, matching the lowercasing in
        // fillFrom.
        return isEmptyText(tabId) ? null : tabId.toLowerCase();
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getRfidTag() {
        return isEmptyText(rfidTag) ? null : rfidTag.toLowerCase();
    }

    public void setRfidTag(String rfidTag) {
        this.rfidTag = rfidTag;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCellphone() {
        return digitsOnly(cellphone);
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Empty gender is returned unchanged. "male" reads as "M" and "female" as "F", while "other"
     * and unknown values read as null.
     */
    public String getGender() {
        if (isEmptyText(gender)) return gender;
        switch (gender) {
            case "male": return "M";
            case "female": return "F";
            default: return null;
        }
    }

    public void setGender(String gender) {
        // Only "M" and "F" are recognized; any other non-empty value, including "male", is stored
        // as "other". So setGender("M") followed by getGender() returns "M", but setGender("male")
        // reads back as null.
        if (!isEmptyText(gender)) {
            switch (gender) {
                case "M": gender = "male"; break;
                case "F": gender = "female"; break;
                default: gender = "other"; break;
            }
        }
        this.gender = gender;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getSource() {
        // A null source is replaced by the fixed integration name and stored, so the first read
        // changes the object.
        if (source == null) setSource("ENJOY");
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Double getBalanceValue() {
        if (FormatUtils.isNull((Object) balance)) return null;
        BigDecimal balance = doubleToDecimalOrZero(this.balance);
        // Plano pós-pago: inverte o sinal do saldo
        if (isPostpaid()) balance = balance.negate();
        return balance.doubleValue();
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public Customer fillFrom(core.data.model.customer.Customer model) {

        // Clears the optional fields first so values from a previously wrapped record cannot
        // survive when the new model lacks them.
        setEmail(null);
        setCellphone(null);
        setGender(null);
        setRfidTag(null);

        setCustomerId(model.getIntegrationAddinfo("ENJOY"));

        // Reference priority: in phone mode, first the first contact's phone and then the
        // document; for code-identified customers, the code; otherwise the document, then the
        // model's own customer reference.
        if (getSettings().isUsingPhone()) {
            setCustomerReferenceValue(model.getContacts().isEmpty() ? null : model.getContacts().get(0).getPhone());
            if (isEmptyText(getCustomerReferenceValue()))
                setCustomerReferenceValue(model.getDocument());

        } else if (model.isIdentifiedByCode()) {
            setCustomerReferenceValue(model.getCode());
        } else {
            if (!isEmptyText(model.getDocument())) setCustomerReferenceValue(model.getDocument());
            else setCustomerReferenceValue(model.getCustomerReference());
        }

        setCustomerName(model.getName());
        setGender(model.getGender());
        // Converts the date-only birthdate into the ISO-with-offset form.
        setBirthdate(FormatUtils.formatIsoWithOffset(parseDateOnly(model.getBirthdate())));
        if (!model.getContacts().isEmpty()) {
            setEmail(model.getContacts().get(0).getEmail());
            setCellphone(model.getContacts().get(0).getPhone());
        }

        // The identifier is lowercased and stored as the RFID tag or the tab id, according to the
        // registration setting.
        if (!isEmptyText(model.getIdentifier())) {
            String identifier = model.getIdentifier().toLowerCase();
            if (getSettings().isNotTabRegistration()) setRfidTag(identifier);
            else setTabId(identifier);
        }

        return this;
    }

    @Override
    public core.data.model.customer.Customer unwrapRecord(core.data.model.customer.Customer model) {

        model.setName(getCustomerName());

        if (!isEmptyText(getKey()))
            model.putIntegrationAddinfo("ENJOY", getKey());

        // A model without a key gets a new unique id.
        if (isEmptyText(model.getKey()))
            model.setUniqueId(randomUuid());

        // Falls back to the RFID tag when the label is empty, which matters in tab mode when the
        // tab id is missing.
        model.setIdentificator(isEmptyText(getLabel2()) ? getRfidTag() : getLabel2());
        model.setBalance(getBalanceValue());
        model.setGender(getGender());

        model.setBirthdate(FormatUtils.formatDateOnly(FormatUtils.parseIsoMillisUtc(getBirthdate())));

        // A valid CPF goes to cpf, and a valid CNPJ goes to cnpj and marks the model a company.
        // Otherwise the value becomes a foreign document, unless phone mode is on and a cellphone
        // exists.
        if (new CpfRule().isValidCpf(getCustomerReferenceValue())) {
            model.setCpf(getCustomerReferenceValue());
        } else if (new CnpjRule().isValidCnpj(getCustomerReferenceValue())) {
            model.setCnpj(getCustomerReferenceValue());
            model.setCompany(true);
        } else if (isEmptyText(getCellphone()) || !getSettings().isUsingPhone()) {
            model.setForeignDocument(getCustomerReferenceValue());
        }

        // A contact is created only when there is something to put in it. Email and phone
        // overwrite the first contact only when they pass their validators; otherwise existing
        // values are kept.
        if (!model.getContacts().isEmpty() || !isEmptyText(getEmail()) ||
                !isEmptyText(getCellphone())) {

            if (model.getContacts().isEmpty())
                model.getContacts().add(new CustomerContact());

            CustomerContact contact = model.getContacts().get(0);

            if (new EmailRule().isValidEmail(getEmail()))
                contact.setEmail(getEmail());

            if (new PhoneValidator().isValidPhone(getCellphone()))
                contact.setPhone(getCellphone());
        }

        // Pending sync is set when either the repository model or this payload fails validation.
        model.setPendingSync(!model.isValid() || !isValid());
        return model;
    }

    @Override
    public boolean isValid() {

        if (isEmptyText(customerName))
            return false;

        if (isEmptyText(customerReference))
            return false;

        // The address is optional and is checked only when present.
        if (!isNull(address) && !address.isValid())
            return false;

        return true;
    }

    @Override
    public Customer wrapRecord(core.data.model.customer.Customer fromRepository) {
        return fillFrom(fromRepository);
    }
}
