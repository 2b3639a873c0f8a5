/*
 * Maps a customer between the ITAP JSON shape and the stored customer record in both directions.
 * wrapRecord delegates to equalsJson, which fills this object from a record, splitting the name
 * and converting ISO birthdates with isoDateToBrDate. unwrapRecord writes this object back onto a
 * record: it picks the document field by type, takes the device from an open visit and copies only
 * valid contacts. isValid holds the name, document length and birthdate rules, and unwrapRecord
 * also consults it.
 */
package core.itap.sale;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import app.validation.rule.CnpjRule;
import app.validation.rule.EmailRule;
import app.validation.rule.PhoneValidator;
import core.data.model.customer.CustomerContact;
import core.integration3.tap.ConfigurableIntegration;

import java.util.Collections;
import java.util.List;

import static app.system.FormatUtils.brDateToIsoDate;
import static app.system.FormatUtils.isEmptyText;
import static app.system.FormatUtils.isoDateToBrDate;
import static app.system.FormatUtils.randomUuid;
import static core.enums.FieldType.BOOLEAN;
import static core.enums.FieldType.CEP;
import static core.enums.FieldType.EMAIL;
import static core.enums.FieldType.INTEGER;
import static core.enums.FieldType.PHONE;

@SuppressWarnings("unused")
public class Customer extends ConfigurableIntegration<Customer> {

	/**
	 * Used both as the default source and as the key under which the person id is stored as an
	 * integration value on the record.
	 */
	private static final String SOURCE_ORIGIN = "ITAP";

	@SerializedName("document")
	@Validate(required = true, minLength = 11)
	private String document;

	@SerializedName("person_id")
	@Validate(type = INTEGER)
	private String personId;

	@SerializedName("name")
	@Validate(required = true, maxLength = 60)
	private String name;

	@SerializedName("surname")
	private String surname;

	@SerializedName("phone")
	@Validate(type = PHONE)
	private String phone;

	@SerializedName("email")
	@Validate(type = EMAIL)
	private String email;

	@SerializedName("birthdate")
	@Validate(required = true)
	private String birthdate;

	@SerializedName("gender")
	@Validate(allowedValues = {"Masculino", "Feminino"})
	private String gender;

	@SerializedName("cep")
	@Validate(type = CEP)
	private String cep;

	@SerializedName("device_id")
	@Validate(required = true)
	private String deviceId;

	@SerializedName("credit")
	private CreditInfo credit;

	@SerializedName("type_payment")
	private String typePayment;

	@SerializedName("flag_update")
	@Validate(type = BOOLEAN)
	private boolean flagUpdate;

	@SerializedName("is_foreign")
	@Validate(type = BOOLEAN)
	private boolean foreign;

	@SerializedName("source")
	private String source;

	@SerializedName("visits")
	private List<Visit> visits;


	/* Getters and Setters */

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
		return foreign;
	}

	public void setForeign(boolean foreign) {
		this.foreign = foreign;
	}

	/**
	 * Defaults the source to SOURCE_ORIGIN on read, so this getter never returns null.
	 */
	public String getSource() {
		if(source == null) {
			setSource(SOURCE_ORIGIN);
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


	/* Custom methods */

	public void setDocumentAndForeign(String document, boolean foreign) {
		setDocument(document);
		setForeign(foreign);
	}

	public Customer equalsJson(core.data.model.customer.Customer source) {
		if(!isEmptyText(source.getName())) {
			// The first word becomes the name and the rest the surname: "A B C" gives name "A" and
			// surname "B C".
			var array = source.getName().trim().split(" ");
			if(array.length > 0) {
				this.setName(array[0]);
			}
			if(!isEmptyText(this.getName())) {
				this.setSurname(source.getName().replace(this.getName(), "").trim());
			} else {
				this.setSurname("");
			}
		}

		// With no generic document, a CPF is used before the foreign document, and only the
		// foreign one sets foreign to true; the birthdate then comes from the ISO field rather
		// than the fallback field.
		if(source.getDocument() == null) {
			if(source.getCpf() == null) {
				this.setDocumentAndForeign(source.getForeignDocument(), true);
			} else {
				this.setDocument(source.getCpf());
			}
			if(source.getBirthdateIso() != null) {
				this.setBirthdate(isoDateToBrDate(source.getBirthdateIso()));
			}
		} else {
			// The document counts as foreign when it equals the record's foreign document.
			this.setDocumentAndForeign(source.getDocument(), source.getDocument().equals(source.getForeignDocument()));
			if(source.getBirthdateFallback() != null) {
				this.setBirthdate(isoDateToBrDate(source.getBirthdateFallback()));
			}
		}

		String personId = source.getIntegrationValue(SOURCE_ORIGIN);
		if(personId != null) {
			this.setPersonId(personId);
		}
		if(source.getGender() != null) {
			this.setGender(source.getGender().equals("M")? "Masculino" : "Feminino");
		}
		// When the record has no contacts but this object already holds an email or phone, a
		// freshly built contact is read, so both fields are overwritten with what it holds.
		if(!source.getContacts().isEmpty() || (this.getEmail() != null) || (this.getPhone() != null)) {
			CustomerContact targetContact = source.getContacts().isEmpty() ? new CustomerContact() : (CustomerContact) source.getContacts().get(0);
			this.setEmail(targetContact.getEmail());
			this.setPhone(targetContact.getPhone());
		}

		// Device ids are kept in lower case here and in unwrapRecord.
		this.setDeviceId((source.getDeviceId() == null) ? null : source.getDeviceId().toLowerCase());
		return this;
	}

	@SuppressWarnings("AssignmentUsedAsCondition")
	@Override
	public core.data.model.customer.Customer unwrapRecord(core.data.model.customer.Customer target) {
		target.setName(this.getName());
		// The surname is appended after a space only when non-empty; otherwise the name is copied
		// alone.
		if((this.getSurname() != null) && !this.getSurname().isEmpty()) {
			target.setName(this.getName() + " " + this.getSurname().trim());
		}

		if(this.getSubtitle() != null) {
			// Grava o documento no campo conforme o tipo (estrangeiro, CNPJ ou CPF).
			target.setDocument(null);
			target.setCnpj(null);
			target.setCpf(null);
			// All three fields are cleared before one is set, so a change of document type leaves
			// no old value behind; a local 14-character document goes to CNPJ, any other length to
			// CPF.
			if(!this.isForeign()) {
				if(this.getSubtitle().length() == 14) {
					target.setCnpj(this.getSubtitle());
				} else {
					target.setCpf(this.getSubtitle());
				}
			} else {
				target.setDocument(this.getSubtitle());
			}
		}

		if(this.getPersonId() != null) {
			// Stored under SOURCE_ORIGIN, the same key equalsJson reads back.
			target.setIntegrationValue(SOURCE_ORIGIN, this.getPersonId());
		}
		if((this.getBirthdate() != null) && !this.getBirthdate().isEmpty()) {
			target.setBirthdate(brDateToIsoDate(this.getBirthdate()));
		}

		// Preenche uma nova chave quando ausente.
		if(isEmptyText(target.getKey())) {
			target.setUniqueId(randomUuid());
		}

		// Inclui credito.
		if(this.getCredit() != null) {
			// Only the numeric credit of CreditInfo is copied; person id, CNPJ and type are not.
			target.setCredit(this.getCredit().getCredit());
		}

		// Inclui device atual.
		target.setRfid((this.getDeviceId() == null) ? null : this.getDeviceId().toLowerCase());

		// Substitui o device atual pelo da visita em aberto, quando houver visitas.
		if(this.getVisits() != null) {
			// Clearing first means that when every visit has ended the record keeps no device at
			// all, even if the customer has one; only the first open visit counts.
			target.setRfid(null);
			for(var visit : this.getVisits()) {
				if((visit.getVisitEnd() == null) || visit.getVisitEnd().isEmpty()) {
					target.setRfid((visit.getDeviceId() == null) ? null : visit.getDeviceId().toLowerCase());
					break;
				}
			}
		}

		if(!target.getContacts().isEmpty() || (this.getEmail() != null) || (this.getPhone() != null)) {
			// Email and phone are each copied only if they pass their validators, so an invalid
			// value leaves the contact's existing value; the contact list is replaced by this
			// single contact only when it ends up with an email or phone.
			CustomerContact targetContact = target.getContacts().isEmpty() ? new CustomerContact() : (CustomerContact) target.getContacts().get(0);
			if(new EmailRule().isValidEmail(this.getEmail())) {
				targetContact.setEmail(this.getEmail());
			}
			if(new PhoneValidator().isValidPhone(this.getPhone())) {
				targetContact.setPhone(this.getPhone());
			}
			if((targetContact.getPhone() != null) || (targetContact.getEmail() != null)) {
				target.setContacts(Collections.singletonList(targetContact));
			}
		}

		if(this.getGender() != null) {
			// Any gender other than "Masculino" maps to "F".
			target.setGender(this.getGender().equals("Masculino") ? "M" : "F");
		}
		if((target.getBirthdateIso() == null) || target.getBirthdateIso().isEmpty()) {
			// Guarantees a birthdate on the record by writing a fixed default when none is stored.
			target.setBirthdate("1900-01-01");
		}
		if(target.isIncomplete() || !target.isValid() || !this.isValid()) {
			// An incomplete or invalid record, or an invalid customer here, sets the active flag
			// to true.
			target.setFlgActive(true);
		}

		return target;
	}

	@Override
	public boolean isValid() {
		if((name == null) || name.isEmpty()) {
			return false;
		}
		// Documents shorter than 7 or longer than 14 characters fail at once.
		if((document == null) || document.isEmpty() || (document.length() < 7) || (document.length() > 14)) {
			return false;
		}
		// A local document that fails the CNPJ rule must come with a birthdate.
		if(!foreign && !new CnpjRule().isValidCnpj(document) && ((birthdate == null) || birthdate.isEmpty())) {
			return false;
		}
		// Only 11- or 14-character local documents pass, while foreign ones may be any length from
		// 7 to 14; a local 12-character document with a birthdate passes the earlier checks but
		// fails here.
		return (document.length() == 11) || (document.length() == 14) || foreign;
		/*
			Validacao estrutural de e-mail e telefone nao estao sendo avaliadas nesta estrategia.
		 */
	}

	@Override
	public Customer wrapRecord(core.data.model.customer.Customer source) {
		// Reading a record is the same as equalsJson, which fills and returns this instance.
		return equalsJson(source);
	}

}
