/*
 * Maps a customer between the application's own customer record and the loyalty service's JSON
 * shape. wrapRecord, via equalsJson, copies record data into this object and fills defaults for a
 * missing email, birth date and gender so that isValid can pass. unwrapRecord writes this object
 * back into a record, reducing phone and document to digits and skipping those placeholder values.
 * An external id stored under a fixed integration key links the two sides, and birth dates are
 * held here as epoch text and on the record as date-only text.
 */
package core.loyalty;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.rule.CpfRule;
import app.validation.rule.EmailRule;
import app.validation.rule.PhoneValidator;
import core.data.model.customer.CustomerContact;
import core.integration3.tap.ConfigurableIntegration;

import java.sql.Date;
import java.util.Collections;

public class Customer extends ConfigurableIntegration<Customer> {

    @SerializedName("idCliente")
    private String customerId;

    @SerializedName("dsNomeCliente")
    private String name;

    @SerializedName("dsEmail")
    private String email;

    @SerializedName("dtNascimento")
    private String birthDate;

    @SerializedName("dsSexo")
    private String gender;

    @SerializedName("dsTipoDocumento")
    private String documentType;

    @SerializedName("idTAG")
    private String tagId;

    @SerializedName("nrDocumento")
    private String document;

    @SerializedName("nrTelefone")
    private String phone;

    @SerializedName("ImgCliente")
    private String image;

    @SerializedName("dsCategoriaCliente")
    private String category;

    @SerializedName("dtCadastro")
    private String registrationDate;

    @SerializedName("dtSituacao")
    private String statusDate;

    @SerializedName("source")
    private String source;

    @SerializedName("vlSaldoAtual")
    private Double balance;


    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(String statusDate) {
        this.statusDate = statusDate;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    /**
     * Reads a record into this object and returns this. An existing customerId is kept, and only a
     * blank one is taken from the record's external id. Name, balance and tag are always
     * overwritten, even with null.
     */
    public Customer equalsJson(core.data.model.customer.Customer json) {

        if (getCustomerId() == null || getCustomerId().isEmpty()) {
            setCustomerId(json.getExternalId("EASYCHOPP"));
        }

        setName(json.getName());
        setBalance(json.getBalance());
        setTagId(json.getTagId());

        // Only the first contact is read. With no contacts, email and phone keep their previous
        // values, which on a fresh instance are null and make isValid fail on email.
        if (!json.getContacts().isEmpty()) {

            CustomerContact contact = json.getContacts().get(0);

            // A missing email is replaced by a fixed placeholder address so the required-email
            // check can still pass.
            setEmail(contact.getEmail() == null ? "email@naoinformado.com" : contact.getEmail());
            setPhone(contact.getPhone());
        }

        setDocument(json.getDocument());

        // The 1900-01-01 default is written into the caller's record too, not just into this
        // object, so the record changes as a side effect.
        if (json.getBirthDate() == null || json.getBirthDate().isEmpty()) {

            json.setBirthDate("1900-01-01");
        }

        setBirthDate(FormatUtils.toEpochDateText(json.getBirthDate()));

        // "N" stands in for an unknown gender; unwrapRecord recognises it and does not copy it
        // back.
        setGender(json.getGender() == null ? "N" : json.getGender());
        setSource(json.getSource());

        return this;
    }

    /**
     * Writes this object into the given record and returns that same record. The external id is
     * stored only when customerId is non-blank, and a random UUID is assigned only when the record
     * has none.
     */
    @Override public core.data.model.customer.Customer unwrapRecord(core.data.model.customer.Customer json) {

        if (getCustomerId() != null && !getCustomerId().isEmpty()) {
            json.setExternalId("EASYCHOPP", getCustomerId());
        }

        if (FormatUtils.isEmptyText(json.getUuid())) {
            json.setUuid(FormatUtils.randomUuid());
        }

        json.setName(getName());

        CustomerContact contact;

        if (json.getContacts().isEmpty()) {
            contact = new CustomerContact();
        } else {
            contact = json.getContacts().get(0);
        }

        // An email that EmailRule rejects is replaced with the same placeholder equalsJson uses.
        // The phone is stored as digits only, and only when PhoneValidator accepts it; otherwise
        // the contact keeps its old phone.
        contact.setEmail((new EmailRule()).isValidEmail(getEmail()) ? getEmail() : "email@naoinformado.com");

        if (new PhoneValidator().isValidPhone(getPhone())) {
            contact.setPhone(FormatUtils.digitsOnly(getPhone()));
        }

        // The record's contact list is replaced by a single-element list holding this contact, so
        // any contacts after the first are dropped.
        if (contact.getEmail() != null || contact.getPhone() != null)
            json.setContacts(Collections.singletonList(contact));

        if (getBirthDate() != null && !getBirthDate().isEmpty()) {
            // parseEpochText turns the epoch text into milliseconds, which become a java.sql.Date
            // for date-only formatting.
            json.setBirthDate(FormatUtils.formatDateOnly(new Date(parseEpochText(getBirthDate()))));
        }

        // Source is filled only when the record lacks one, so an existing source wins over this
        // object's value.
        if (json.getSource() == null || json.getSource().isEmpty()) {
            json.setSource(getSource());
        }

        if (getDocument() != null && !getDocument().isEmpty()) {
            json.setDocument(FormatUtils.digitsOnly(getDocument()));
        }

        json.setTagId(getTagId());

        if (getGender() != null && !getGender().isEmpty() && !getGender().equals("N")) {
            json.setGender(getGender());
        }

        // Runs after the birth-date conversion, so a record that still has no date gets the same
        // 1900-01-01 default that equalsJson uses.
        if (json.getBirthDate() == null || json.getBirthDate().isEmpty()) {
            json.setBirthDate("1900-01-01");
        }

        json.setBalance(getBalance());

        return json;
    }

    /**
     * Reads a signed number from text that may contain other characters. All digits are joined
     * into one value, and the result is negated when the first digit directly follows '-'. For
     * example, "-1000" has its first digit at index 1, right after '-', giving -1000. Text with no
     * digits makes Long.parseLong throw NumberFormatException.
     */
    private static long parseEpochText(String text) {
        long value = Long.parseLong(FormatUtils.digitsOnly(text));
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                return i > 0 && text.charAt(i - 1) == '-' ? -value : value;
            }
        }
        return value;
    }

    @Override public Customer wrapRecord(core.data.model.customer.Customer json) {
        return equalsJson(json);
    }

    /**
     * Because equalsJson supplies defaults, a missing email, gender or birth date does not fail
     * this check by itself. Name and document have no defaults, and the document must also pass
     * CpfRule.
     */
    @Override public boolean isValid() {
        if (name == null || name.isEmpty() || name.length() > 100)
            return false;

        if (email == null || email.isEmpty() || email.length() > 100 || !(new EmailRule()).isValidEmail(email))
            return false;

        if (gender == null || gender.length() != 1)
            return false;

        if (document == null || document.isEmpty() || !(new CpfRule()).isValidCpf(document))
            return false;

        if (phone != null && phone.length() > 20)
            return false;

        if (birthDate == null || birthDate.isEmpty())
            return false;

        return true;
    }

    @Override public String toJson4() {
        return toJsonString();
    }
}
