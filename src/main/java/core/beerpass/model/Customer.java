/*
 * Maps a customer between the tap integration's JSON shape and the internal customer record.
 * wrapRecord and fromCustomer fill this object from a record, and unwrapRecord writes this
 * object's values back into a record and returns it. The document travels through getSubtitle, and
 * its length together with the foreign flag decides whether it lands in the CNPJ, CPF or generic
 * document field. isValid checks the name, document and birthdate rules, and its result, together
 * with the record's own check, decides whether the record is flagged for update. Visits, when
 * present, choose which device id the record keeps.
 */
package core.beerpass.model;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import app.validation.rule.CnpjRule;
import app.validation.rule.EmailRule;
import app.validation.rule.PhoneValidator;
import com.google.gson.annotations.SerializedName;
import core.annotations.TransientField;
import core.data.model.customer.CustomerContact;
import core.enums.FieldType;
import core.integration3.tap.ConfigurableIntegration;
import java.util.Collections;
import java.util.List;

public class Customer extends ConfigurableIntegration<Customer> {

    /**
     * Exposed only through getSubtitle. The annotation asks for at least 11 characters, while
     * isValid allows 7 to 14 when the customer is foreign.
     */
    @SerializedName("document")
    @Validate(required = true, minLength = 11)
    private String document;
    /**
     * Kept as text though validated as an integer. fromCustomer fills it from the record's
     * integration id, and unwrapRecord writes it back under the same integration name.
     */
    @SerializedName("person_id")
    @Validate(type = FieldType.INTEGER)
    private String personId;
    @SerializedName("name")
    @Validate(required = true, maxLength = 60)
    private String name;
    @SerializedName("surname")
    private String surname;
    @SerializedName("phone")
    @Validate(type = FieldType.PHONE)
    private String phone;
    @SerializedName("email")
    @Validate(type = FieldType.EMAIL)
    private String email;
    @SerializedName("birthdate")
    @Validate(required = true)
    private String birthdate;
    @SerializedName("gender")
    @Validate(allowedValues = {"Masculino", "Feminino"})
    private String gender;
    @SerializedName("cep")
    @Validate(type = FieldType.CEP)
    private String cep;
    @SerializedName("device_id")
    @Validate(required = true)
    private String deviceId;
    /**
     * unwrapRecord copies only the amount of this object to the record.
     */
    @SerializedName("credit")
    @TransientField
    private CreditInfo credit;
    @SerializedName("type_payment")
    private String typePayment;
    @SerializedName("flag_update")
    @Validate(type = FieldType.BOOLEAN)
    private boolean flagUpdate;
    @SerializedName("is_foreign")
    @Validate(type = FieldType.BOOLEAN)
    private boolean isForeign;
    @SerializedName("source")
    private String source;

    /**
     * Only read by unwrapRecord, where a non-null list overrides the device id.
     */
    @SerializedName("visits")
    private List<Visit> visits;

    /**
     * Returns the document; this class, Sale and Payment all read the document through this
     * method.
     */
    @Override
    public String getSubtitle() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public CreditInfo getCredit() {
        return credit;
    }

    public void setCredit(CreditInfo credit) {
        this.credit = credit;
    }

    public String getTypePayment() {
        return typePayment;
    }

    public void setTypePayment(String typePayment) {
        this.typePayment = typePayment;
    }

    public boolean isFlagUpdate() {
        return flagUpdate;
    }

    public void setFlagUpdate(boolean flagUpdate) {
        this.flagUpdate = flagUpdate;
    }

    public boolean isForeign() {
        return isForeign;
    }

    public void setForeign(boolean foreign) {
        isForeign = foreign;
    }

    /**
     * A null source is replaced by the default integration name and stored, so the field holds
     * that value from the first read on.
     */
    public String getSource() {
        if (source == null) {
            setSource("BEERPASS");
        }
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<Visit> getVisits() {
        return visits;
    }

    public void setVisits(List<Visit> visits) {
        this.visits = visits;
    }

    /**
     * The document and the foreign flag are set together because isValid and unwrapRecord read the
     * flag against the document.
     */
    public void setDocumentAndForeign(String document, boolean isForeign) {
        setDocument(document);
        setForeign(isForeign);
    }

    /**
     * Fills this object from a stored record and returns this. Without a record document, it uses
     * the foreign document and marks the customer foreign when there is no CNPJ; otherwise it uses
     * the CNPJ and leaves the foreign flag as it was. In that branch the birthdate is converted
     * from ISO to the Brazilian date format.
     */
    public Customer fromCustomer(core.data.model.customer.Customer clone) {
        setName(clone.getName());
        if (clone.getDocument() == null) {
            if (clone.getCnpj() == null) {
                setDocumentAndForeign(clone.getForeignDocument(), true);
            } else {
                setDocument(clone.getCnpj());
            }
            if (clone.getBirthdate() != null) {
                setBirthdate(FormatUtils.isoDateToBrDate(clone.getBirthdate()));
            }
        } else {
            // With a document present, the customer counts as foreign only when the document
            // equals the foreign document, and the birthdate comes from the foreign birthdate
            // field.
            setDocumentAndForeign(clone.getDocument(), clone.getDocument().equals(clone.getForeignDocument()));
            if (clone.getBirthdateForeign() != null) {
                setBirthdate(FormatUtils.isoDateToBrDate(clone.getBirthdateForeign()));
            }
        }
        // An existing person id is kept when the record has no integration id for this
        // integration.
        String id = clone.getIntegrationId("BEERPASS");
        if (id != null) {
            setPersonId(id);
        }
        if (clone.getGender() != null) {
            // Any code other than "M" maps to "Feminino", so both "F" and "X" give "Feminino".
            setGender(clone.getGender().equals("M") ? "Masculino" : "Feminino");
        }
        // The guard also passes when this object already has an email or phone but the record has
        // no contacts. In that case both are overwritten from a fresh CustomerContact and take its
        // default values.
        if (!clone.getContacts().isEmpty() || getEmail() != null || getPhone() != null) {
            CustomerContact contact = clone.getContacts().isEmpty() ? new CustomerContact() : (CustomerContact) clone.getContacts().get(0);
            setEmail(contact.getEmail());
            setPhone(contact.getPhone());
        }
        // Lowercased here and again in unwrapRecord, so both directions store the same case.
        setDeviceId(clone.getDeviceId() == null ? null : clone.getDeviceId().toLowerCase());
        return this;
    }

    /**
     * Writes this object's values into the given record and returns that same record.
     */
    @Override
    public core.data.model.customer.Customer unwrapRecord(core.data.model.customer.Customer clone) {
        clone.setName(getName());
        if (getSurname() != null && !getSurname().isEmpty()) {
            // Joins name and surname with one space unless the surname already starts with one.
            // Name "A" with surname "B" or " B" gives "A B" in both cases.
            clone.setName(getName() + (getSurname().charAt(0) == ' ' ? getSurname() : " " + getSurname()));
        }
        // The three document fields are reset only when a document is present, so a previous CNPJ
        // or CPF cannot stay next to the new one.
        if (getSubtitle() != null) {
            // Clear documents
            clone.setDocument(null);
            clone.setCnpj(null);
            clone.setCpf(null);
            if (!isForeign()) {
                // For a non-foreign customer, a 14-character document goes to CNPJ and every other
                // length goes to CPF, so an 11-character value becomes the CPF.
                if (getSubtitle().length() == 14) {
                    clone.setCnpj(getSubtitle());
                } else {
                    clone.setCpf(getSubtitle());
                }
            } else {
                clone.setDocument(getSubtitle());
            }
        }
        if (getPersonId() != null) {
            clone.setIntegration("BEERPASS", getPersonId());
        }
        // Converts the Brazilian-format birthdate back to ISO, the reverse of fromCustomer.
        if (getBirthdate() != null && !getBirthdate().isEmpty()) {
            clone.setBirthdate(FormatUtils.brDateToIsoDate(getBirthdate()));
        }
        // A record without a unique id gets a random UUID here.
        if (FormatUtils.isEmptyText(clone.getUniqueId())) {
            clone.setUniqueId(FormatUtils.randomUuid());
        }
        if (getCredit() != null) {
            clone.setCredit(getCredit().getCredit());
        }
        clone.setDeviceId(getDeviceId() == null ? null : getDeviceId().toLowerCase());
        // A non-null visits list overrides the device id chosen above. The id is reset to null,
        // then taken, lowercased, from the first visit whose end is null or empty. Example: visits
        // [ended, open with "AB1"] give "ab1"; an empty list or only ended visits give null.
        if(getVisits() != null) {
            clone.setDeviceId(null);
            for(Visit visit : getVisits()) {
                if(visit.getVisitEnd() == null || visit.getVisitEnd().isEmpty()) {
                    clone.setDeviceId(visit.getDeviceId() == null ? null : visit.getDeviceId().toLowerCase());
                    break;
                }
            }
        }
        // Email and phone reach the contact only when they pass their validators. The record's
        // contact list is replaced by this single contact only when the contact ends up with an
        // email or phone, and any other entries are then dropped.
        if (!clone.getContacts().isEmpty() || getEmail() != null || getPhone() != null) {
            CustomerContact contact = clone.getContacts().isEmpty() ? new CustomerContact() : (CustomerContact) clone.getContacts().get(0);
            if (new EmailRule().isValidEmail(getEmail())) {
                contact.setEmail(getEmail());
            }
            if (new PhoneValidator().isValidPhone(getPhone())) {
                contact.setPhone(getPhone());
            }
            if (contact.getEmail() != null || contact.getPhone() != null) {
                clone.setContacts(Collections.singletonList(contact));
            }
        }
        if (getGender() != null) {
            clone.setGender(getGender().equals("Masculino") ? "M" : "F");
        }
        // Falls back to a fixed default date, so the record never leaves with an empty birthdate.
        if (clone.getBirthdate() == null || clone.getBirthdate().isEmpty()) {
            clone.setBirthdate("1900-01-01");
        }
        // The update flag is raised here but never cleared. It stays set if it already was, and
        // turns on when either the record or this object fails validation.
        if (clone.isFlagUpdate() || !clone.isValid() || !isValid()) {
            clone.setFlagUpdate(true);
        }
        return clone;
    }

    /**
     * Requires a name and a document of 7 to 14 characters. A non-foreign customer whose document
     * is not a valid CNPJ also needs a birthdate, and its document must have exactly 11 or 14
     * characters. Example: a non-foreign 11-character document with an empty birthdate fails,
     * while a foreign 9-character document with a name passes.
     */
    @Override
    public boolean isValid() {
        if (name == null || name.isEmpty()) {
            return false;
        }
        if (document == null || document.isEmpty()) {
            return false;
        }
        if (document.length() < 7 || document.length() > 14) {
            return false;
        }
        if (!isForeign && !(new CnpjRule().isValidCnpj(document)) && (birthdate == null || birthdate.isEmpty())) {
            return false;
        }
        if (document.length() != 11 && document.length() != 14 && !isForeign) {
            return false;
        }
        return true;
    }

    @Override
    public String toJson4() {
        return FormatUtils.toJsonAlternate(this, false);
    }

    /**
     * Same as fromCustomer; the result is this object.
     */
    @Override
    public Customer wrapRecord(core.data.model.customer.Customer clone) {
        return fromCustomer(clone);
    }
}
