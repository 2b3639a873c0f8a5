package core.invoice.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.rule.CnpjRule;
import app.validation.rule.CpfRule;
import core.annotations.ExportedField;
import core.json.CustomerSerializer;
import core.model.JsonModel;

/**
 * Cliente embutido na venda, no atendimento e no pedido ({@code sales.customer}, {@code customer.id}):
 * uma cópia dos dados do cadastro {@link core.data.model.customer.Customer} no momento da venda, ou só o
 * nome/telefone informados sem cadastro. {@code id} é a chave do cadastro.
 */
public class Customer implements JsonModel<Customer> {

    @ExportedField
    @SerializedName(value = "id", alternate = {"unique_id"})
    private String id;

    @ExportedField
    @SerializedName("name")
    private String name;

    @ExportedField
    @SerializedName("company_name")
    private String companyName;

    @ExportedField
    @SerializedName("trade_name")
    private String tradeName;

    @ExportedField
    @SerializedName("cpf")
    private String cpf;

    @ExportedField
    @SerializedName("cnpj")
    private String cnpj;

    @ExportedField
    @SerializedName("foreign_document")
    private String foreignDocument;

    @ExportedField
    @SerializedName("email")
    private String email;

    @ExportedField
    @SerializedName("phone")
    private String phone;

    // Complemento do telefone (localizador do iFood, ramal)
    @ExportedField
    @SerializedName("phone_reference")
    private String phoneReference;

    @ExportedField
    @SerializedName("birthday")
    private String birthDate;

    @ExportedField
    @SerializedName("gender")
    private String gender;

    @ExportedField
    @SerializedName("source")
    private String source;

    @ExportedField
    @SerializedName("rfid")
    private String rfid;

    @ExportedField
    @SerializedName("identificator")
    private String identificator;

    @ExportedField
    @SerializedName("address_id")
    private String addressId;

    @ExportedField
    @SerializedName("address")
    private String address;

    @ExportedField
    @SerializedName("zip_code")
    private String zipCode;

    @ExportedField
    @SerializedName("observation")
    private String observation;

    // Saldo do cliente lido da integração ou da nuvem, e o mesmo saldo em texto
    @ExportedField
    @SerializedName("credit")
    private Double credit;

    @ExportedField
    @SerializedName("balance")
    private String balance;

    @ExportedField
    @SerializedName("without_registration")
    private Boolean withoutRegistration;

    @ExportedField
    @SerializedName("is_invalid")
    private Boolean invalid;

    @ExportedField
    @SerializedName("disabled")
    private Boolean disabled;

    @ExportedField
    @SerializedName("print_name")
    private Boolean printName;

    @ExportedField
    @SerializedName("flag_update")
    private Boolean flagUpdate;

    @Override
    public String getKey() {
        return id;
    }

    //region getters/setters

    public void setForeignDocument(String foreignDocument) {
        this.foreignDocument = foreignDocument;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getForeignDocument() {
        return foreignDocument;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneReference() {
        return phoneReference;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getRfid() {
        return rfid;
    }

    public String getIdentificator() {
        return identificator;
    }

    public String getAddressId() {
        return addressId;
    }

    public String getAddress() {
        return address;
    }

    public Double getCredit() {
        return credit;
    }

    public String getBalance() {
        return balance;
    }

    public void setFlagUpdate(Boolean flagUpdate) {
        this.flagUpdate = flagUpdate;
    }

    //endregion

    public void setKey(String key) {
        this.id = key;
    }

    public String getUniqueId() {
        return id;
    }

    public void setUniqueId(String uniqueId) {
        this.id = uniqueId;
    }

    public String getCustomerId() {
        return id;
    }

    public void setCustomerId(String customerId) {
        this.id = customerId;
    }

    public String getIdentifier() {
        return id;
    }

    // RFID / identificador do cliente no tap
    public void setIdentifier(String identificator) {
        this.identificator = identificator;
    }

    public void setCode(String identificator) {
        this.identificator = identificator;
    }

    public void setDeviceId(String rfid) {
        this.rfid = rfid;
    }

    public void setTagId(String rfid) {
        this.rfid = rfid;
    }

    public void setCep(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setNotes(String observation) {
        this.observation = observation;
    }

    // Cliente padrão (consumidor final)
    public boolean isDefaultCustomer() {
        return "1".equals(id);
    }

    //region documentos

    public String getDocument() {
        if (!FormatUtils.isEmptyText(cpf)) return cpf;
        if (!FormatUtils.isEmptyText(cnpj)) return cnpj;
        return foreignDocument;
    }

    // O que não é CPF nem CNPJ vai para o documento estrangeiro
    public void setDocument(String document) {
        if (document != null && new CpfRule().isValidCpf(document)) {
            cpf = document;
        } else if (document != null && new CnpjRule().isValidCnpj(document)) {
            cnpj = document;
        } else {
            foreignDocument = document;
        }
    }

    public void setBirthdate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setRne(String rne) {
        this.foreignDocument = rne;
    }

    // Referência do consumidor na integração: vale como documento
    public void setCustomerReference(String reference) {
        setDocument(reference);
    }

    public boolean isCompany() {
        return !FormatUtils.isEmptyText(cnpj);
    }

    //endregion

    //region telefone

    public String getCellphone() {
        return phone;
    }

    public void setCellphone(String phone) {
        this.phone = phone;
    }

    public void setCellPhone(String phone) {
        this.phone = phone;
    }

    // the customer's id, as the tap integrations look it up
    public String getReference() {
        return id;
    }

    public void setPhoneLocalizer(String reference) {
        this.phoneReference = reference;
    }

    public void setExtension(String reference) {
        this.phoneReference = reference;
    }

    //endregion

    //region saldo

    public void setCredit(Double credit) {
        this.credit = credit;
    }

    public void setCredit(String credit) {
        this.credit = FormatUtils.isEmptyText(credit) ? null : Double.valueOf(credit);
    }

    public void setAccountBalance(Double credit) {
        this.credit = credit;
    }

    public void setBalance(Double credit) {
        this.credit = credit;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setBalanceText(String balance) {
        this.balance = balance;
    }

    public void setBalanceValue(String balance) {
        this.balance = balance;
    }

    public void setCreditText(String balance) {
        this.balance = balance;
    }

    public boolean isCreditEnabled() {
        return credit != null;
    }

    //endregion

    //region situação

    public boolean isWithoutRegistration() {
        return Boolean.TRUE.equals(withoutRegistration);
    }

    public boolean isAnonymous() {
        return isWithoutRegistration();
    }

    public boolean isIdentificatorOnly() {
        return isWithoutRegistration();
    }

    public boolean isRegistered() {
        return !isWithoutRegistration();
    }

    public boolean isInvalid() {
        return Boolean.TRUE.equals(invalid);
    }

    public boolean isEnabled() {
        return !Boolean.TRUE.equals(disabled);
    }

    // Imprime o nome mesmo sem cadastro ou para pessoa jurídica
    public boolean isNamePrintable() {
        return Boolean.TRUE.equals(printName);
    }

    public boolean isNameVisible() {
        return isNamePrintable();
    }

    public boolean isNameRequired() {
        return isNamePrintable();
    }

    public boolean isTakeAwayAllowed() {
        return isNamePrintable();
    }

    public void setPendingSync(boolean pending) {
        this.flagUpdate = pending;
    }

    public void setIncomplete(boolean pending) {
        this.flagUpdate = pending;
    }

    public void setNeedsUpdate(boolean pending) {
        this.flagUpdate = pending;
    }

    public void setRequiresReview(boolean pending) {
        this.flagUpdate = pending;
    }

    //endregion

    public Customer fromJson(String json) {
        return fromJson2(json);
    }

    public String toJson() {
        return FormatUtils.toJsonDefault(this, true);
    }

    @Override
    public JsonElement toJsonElement() {
        return new CustomerSerializer().serialize(this, null, null);
    }
}
