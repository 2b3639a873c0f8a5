/*
 * MyTapp customer payload mapped to and from the local customer entity. fillFrom, also reached
 * through wrapRecord, copies name, document, birthdate, person id, gender, first contact and
 * device id out of the entity. unwrapRecord writes the model back, choosing CPF, CNPJ or generic
 * document by length and foreign flag, and taking the device id from an open visit when visits are
 * present. isValid checks name, document and birthdate rules and feeds unwrapRecord's decision to
 * flag the entity for update. Gender is translated between "M"/other and "Masculino"/"Feminino",
 * and dates between ISO and BR formats through FormatUtils.
 */
package core.mytapp.sale;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import app.validation.rule.CnpjRule;
import app.validation.rule.EmailRule;
import app.validation.rule.PhoneValidator;
import core.data.model.customer.CustomerContact;
import core.enums.FieldType;
import core.integration3.tap.ConfigurableIntegration;

import app.system.FormatUtils;

import java.util.Collections;
import java.util.List;

/**
 * Customer model of the MyTapp API.
 */
public class Customer extends ConfigurableIntegration<Customer> {

    @SerializedName("document")
    @Validate(required = true, minLength = 11)
    private String document;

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

    @SerializedName("credit")
    private PersonCredit credit;

    @SerializedName("type_payment")
    private String typePayment;

    @SerializedName("flag_update")
    @Validate(type = FieldType.BOOLEAN)
    private boolean flagUpdate;

    @SerializedName("is_foreign")
    @Validate(type = FieldType.BOOLEAN)
    private boolean foreign;

    @SerializedName("source")
    private String source;

    @SerializedName("visits")
    private List<Visit> visits;

    /**
     * The subtitle is the raw document and there is no separate document getter. unwrapRecord,
     * Sale and SalePayment all read the document through this method.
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

    public PersonCredit getCredit() {
        return credit;
    }

    public void setCredit(PersonCredit credit) {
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
        return foreign;
    }

    public void setForeign(boolean foreign) {
        this.foreign = foreign;
    }

    public String getSource() {
        // A missing source is defaulted to "MYTAPP" and stored, so the first read also changes the
        // model.
        if (this.source == null) {
            setSource("MYTAPP");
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
     * Sets the document and the foreign flag in one call, so a caller that changes the document
     * also states whether it is foreign.
     */
    public void setDocumentAndForeign(String document, boolean foreignDocument) {
        setDocument(document);
        setForeign(foreignDocument);
    }

    /**
     * Fill the model with the given customer entity.
     *
     * @return this model
     */
    public Customer fillFrom(core.data.model.customer.Customer customer) {

        // Name
        if (!FormatUtils.isEmptyText(customer.getName())) {
            // The trimmed full name is split on single spaces; the first token becomes the name
            // and the rest of the original text, with that token removed and trimmed, becomes the
            // surname. E.g. " Ana Maria Souza " gives name "Ana" and surname "Maria Souza".
            String[] splitName = customer.getName().trim().split(" ");
            if (splitName.length > 0) {
                setName(splitName[0]);
            }
            // If the split produced no usable first name, the surname is cleared instead of being
            // left with the whole name.
            if (!FormatUtils.isEmptyText(getName())) {
                setSurname(customer.getName().replace(getName(), "").trim());
            } else {
                setSurname("");
            }
        }

        // Document and birthdate
        if (customer.getDocument() == null) {
            // Without a generic document, the CNPJ takes precedence over the CPF, and only the CPF
            // path resets the foreign flag to false. The ISO birthdate is converted to BR format.
            if (customer.getCnpj() == null) {
                setDocumentAndForeign(customer.getCpf(), false);
            } else {
                setDocument(customer.getCnpj());
            }
            if (customer.getBirthdate() != null) {
                setBirthdate(FormatUtils.isoDateToBrDate(customer.getBirthdate()));
            }
        } else {
            // With a generic document, the model is foreign when that document equals the entity's
            // foreign document. The birthdate then comes from the foreign birthdate instead.
            setDocumentAndForeign(customer.getDocument(), customer.getDocument().equals(customer.getForeignDocument()));
            if (customer.getForeignBirthdate() != null) {
                setBirthdate(FormatUtils.isoDateToBrDate(customer.getForeignBirthdate()));
            }
        }

        // Person ID
        String personId = customer.getIntegrationValue("MYTAPP");
        // The person id is the entity's integration value under "MYTAPP"; a missing value keeps
        // whatever personId the model already had.
        if (personId != null) {
            setPersonId(personId);
        }

        // Gender
        if (customer.getGender() != null) {
            // Any gender code other than "M" maps to "Feminino", keeping the value within the
            // allowedValues of the gender field.
            setGender(customer.getGender().equals("M") ? "Masculino" : "Feminino");
        }

        // Contact
        if (!customer.getContacts().isEmpty() || getEmail() != null || getPhone() != null) {
            // Email and phone come from the entity's first contact. When the entity has no
            // contacts but this model already holds an email or phone, an empty CustomerContact
            // supplies the values written over them.
            CustomerContact customerContact = customer.getContacts().isEmpty()
                    ? new CustomerContact() : (CustomerContact) customer.getContacts().get(0);
            setEmail(customerContact.getEmail());
            setPhone(customerContact.getPhone());
        }

        // Device ids are lower-cased here and again in unwrapRecord, so both directions store the
        // same form.
        setDeviceId(customer.getDeviceId() == null ? null : customer.getDeviceId().toLowerCase());

        return this;
    }

    /**
     * Fill the given customer entity with this model's data.
     *
     * @return The entity with all the data filled.
     */
    @Override
    public core.data.model.customer.Customer unwrapRecord(core.data.model.customer.Customer customer) {

        // The entity name is the model name, followed by a space and the trimmed surname when a
        // surname exists, e.g. "Ana" and "Maria Souza" give "Ana Maria Souza".
        customer.setName(getName());
        if (getSurname() != null && !getSurname().isEmpty()) {
            customer.setName(getName() + " " + getSurname().trim());
        }

        // A present document first clears all three document fields, so only one is kept. A
        // non-foreign document of 14 characters is stored as CNPJ, any other non-foreign length as
        // CPF, and a foreign one in the generic document field.
        if (getSubtitle() != null) {
            customer.setDocument(null);
            customer.setCnpj(null);
            customer.setCpf(null);
            if (!isForeign()) {
                if (getSubtitle().length() == 14) {
                    customer.setCnpj(getSubtitle());
                } else {
                    customer.setCpf(getSubtitle());
                }
            } else {
                customer.setDocument(getSubtitle());
            }
        }

        if (getPersonId() != null) {
            customer.setIntegrationValue("MYTAPP", getPersonId());
        }

        // Conversion failures are swallowed and leave the entity's birthdate as it was; the
        // 1900-01-01 fallback further down covers an empty result.
        try {
            if (getBirthdate() != null && !getBirthdate().isEmpty()) {
                customer.setBirthdate(FormatUtils.brDateToIsoDate(getBirthdate()));
            }
        } catch (Exception ignored) {
        }

        // An entity with an empty key receives a random UUID; an existing key is kept.
        if (FormatUtils.isEmptyText(customer.getKey())) {
            customer.setKey(FormatUtils.randomUuid());
        }
        // Only the numeric amount of PersonCredit is copied; its person id, CNPJ and type are not.
        if (getCredit() != null) {
            customer.setCredit(getCredit().getCredit());
        }

        customer.setDeviceId(getDeviceId() == null ? null : getDeviceId().toLowerCase());

        // With visits, the device id comes from the first visit that has not ended
        if (getVisits() != null) {
            // A visit list overrides the device id set just above. The id is cleared, then taken
            // from the first visit whose end is null or empty. If every visit has ended, the
            // entity is left without a device id.
            customer.setDeviceId(null);

            for (Visit visit : getVisits()) {
                if (visit.getVisitEnd() == null || visit.getVisitEnd().isEmpty()) {
                    customer.setDeviceId(visit.getDeviceId() == null ? null : visit.getDeviceId().toLowerCase());
                    break;
                }
            }
        }

        // Email and phone are written only when they pass EmailRule or PhoneValidator; otherwise a
        // reused contact keeps its old values. The contact is stored as a single-element list,
        // replacing the entity's contacts, only if it ends up with an email or a phone.
        if (!customer.getContacts().isEmpty() || getEmail() != null || getPhone() != null) {
            CustomerContact contact = customer.getContacts().isEmpty() ? new CustomerContact() : (CustomerContact) customer.getContacts().get(0);
            if (new EmailRule().isValidEmail(getEmail())) {
                contact.setEmail(getEmail());
            }
            if (new PhoneValidator().isValidPhone(getPhone())) {
                contact.setPhone(getPhone());
            }
            if (contact.getEmail() != null || contact.getPhone() != null) {
                customer.setContacts(Collections.singletonList(contact));
            }
        }

        if (getGender() != null) {
            // Reverse of the fillFrom mapping: "Masculino" becomes "M" and any other value "F".
            customer.setGender(getGender().equals("Masculino") ? "M" : "F");
        }

        // A missing or empty birthdate is filled with 1900-01-01, so the entity always leaves this
        // method with a birthdate.
        if (customer.getBirthdate() == null || customer.getBirthdate().isEmpty()) {
            customer.setBirthdate("1900-01-01");
        }

        // The entity is flagged for update when it is already pending sync, or when the entity or
        // this model fails validation; an update flag that is already set is not cleared here.
        if (customer.isPendingSync() || !customer.isValid() || !this.isValid()) {
            customer.setFlagUpdate(true);
        }
        return customer;
    }

    @Override
    public boolean isValid() {
        // The checks run in order: a non-empty name, a document of 7 to 14 characters, then for
        // non-foreign customers a birthdate unless the document is a valid CNPJ, and finally an
        // exact length of 11 or 14 for non-foreign documents. E.g. a non-foreign 12-digit document
        // with a birthdate passes the first three checks and fails the last, while a foreign
        // 9-character document passes.
        if (name == null || name.isEmpty()) {
            return false;
        }
        if (document == null || document.isEmpty() || document.length() < 7 || document.length() > 14) {
            return false;
        }

        if (!foreign && !new CnpjRule().isValidCnpj(document) && (birthdate == null || birthdate.isEmpty())) {
            return false;
        }

        if (document.length() != 11 && document.length() != 14 && !foreign) {
            return false;
        }
        return true;
    }

    /**
     * Wrapping a record is fillFrom on this instance, which returns this same model.
     */
    @Override
    public Customer wrapRecord(core.data.model.customer.Customer record) {
        return this.fillFrom(record);
    }
}
