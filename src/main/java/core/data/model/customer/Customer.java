package core.data.model.customer;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import app.validation.rule.CnpjRule;
import app.validation.rule.CpfRule;
import core.data.json.customer.CustomerJsonSerializer;
import core.enums.FieldType;
import core.model.JsonModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Cadastro do cliente (coleção {@code customers}, chave {@code unique_id}; {@code id} é o código na nuvem).
 * Sincronizado da página "customer", criado pelo POS e pelas integrações de tap. O cliente embutido
 * na venda é {@link core.invoice.model.Customer}.
 */
public class Customer implements JsonModel<Customer> {

    @SerializedName("unique_id")
    private String uniqueId;

    @SerializedName("id")
    private Integer id;

    @SerializedName("remote_id")
    private String remoteId;

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("name")
    @Validate(required = true)
    private String name;

    @SerializedName("company_name")
    private String companyName;

    @SerializedName("trade_name")
    private String tradeName;

    @SerializedName("legal_person")
    private Boolean legalPerson;

    @SerializedName("cpf")
    @Validate(type = FieldType.CPF)
    private String cpf;

    @SerializedName("cnpj")
    @Validate(type = FieldType.CNPJ)
    private String cnpj;

    @SerializedName("foreign_document")
    private String foreignDocument;

    @SerializedName("state_register")
    private String stateRegister;

    @SerializedName("municipal_register")
    private String municipalRegister;

    @SerializedName("exempt_state_register")
    private Boolean exemptStateRegister;

    @SerializedName("suframa_register")
    private String suframaRegister;

    @SerializedName("exempt_icms")
    private Boolean exemptIcms;

    @SerializedName("simples_nacional")
    private Boolean simplesNacional;

    @SerializedName("founding_date")
    private String foundingDate;

    @SerializedName("identificator")
    private String identificator;

    @SerializedName("mytapp_rfid")
    private String rfid;

    @SerializedName("is_mytapp")
    private Boolean mytapp;

    @SerializedName("birthday")
    private String birthdate;

    @SerializedName("gender")
    private String gender;

    @SerializedName("observation")
    private String observation;

    @SerializedName("category_id")
    private Integer categoryId;

    @SerializedName("category")
    private CustomerCategory category;

    @SerializedName("customerBillingSetup")
    private CustomerBillingSetup customerBillingSetup;

    @SerializedName("billing_same_as_contact")
    private Boolean billingSameAsContact;

    @SerializedName("billing_name")
    private String billingName;

    @SerializedName("billing_email")
    private String billingEmail;

    @SerializedName("billing_phone")
    private String billingPhone;

    // Saldo de crédito do cliente (o valor lido da integração de tap ou da nuvem)
    @SerializedName("credit")
    private Double credit;

    @SerializedName("credit_limit")
    private Double creditLimit;

    @SerializedName("source")
    private String source;

    // Alterado fora da nuvem: precisa ser reenviado
    @SerializedName("flag_update")
    private Boolean flagUpdate;

    @SerializedName("synced_at")
    private String syncedAt;

    @SerializedName("sync_error")
    private String syncError;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("deleted_at")
    private String deletedAt;

    @SerializedName("addresses")
    private List<Address> addresses = new ArrayList<>();

    @SerializedName("contacts")
    private List<CustomerContact> contacts = new ArrayList<>();

    @SerializedName("integrations")
    private List<Integration> integrations = new ArrayList<>();

    // Criado agora a partir de uma integração (não gravado)
    private transient boolean newRecord;

    // Cliente (conexão) que fez a última alteração (não gravado)
    private transient String clientInfo;

    // Chave local; o cliente criado na nuvem chega sem ela e usa o código remoto
    @Override
    public String getKey() {
        return FormatUtils.isEmptyText(uniqueId) ? remoteId : uniqueId;
    }

    //region getters/setters

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getUuid() {
        if (FormatUtils.isEmptyText(uuid)) {
            uuid = FormatUtils.randomUuid();
        }
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setForeignDocument(String foreignDocument) {
        this.foreignDocument = foreignDocument;
    }

    public void setIdentificator(String identificator) {
        this.identificator = identificator;
    }

    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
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

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public CustomerCategory getCategory() {
        return category;
    }

    public void setCategory(CustomerCategory category) {
        this.category = category;
    }

    public CustomerBillingSetup getCustomerBillingSetup() {
        return customerBillingSetup;
    }

    public void setBillingName(String billingName) {
        this.billingName = billingName;
    }

    public void setBillingEmail(String billingEmail) {
        this.billingEmail = billingEmail;
    }

    public void setBillingPhone(String billingPhone) {
        this.billingPhone = billingPhone;
    }

    public void setCredit(Double credit) {
        this.credit = credit;
    }

    public void setCreditLimit(Double creditLimit) {
        this.creditLimit = creditLimit;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setFlagUpdate(Boolean flagUpdate) {
        this.flagUpdate = flagUpdate;
    }

    public void setSyncedAt(String syncedAt) {
        this.syncedAt = syncedAt;
    }

    public void setSyncError(String syncError) {
        this.syncError = syncError;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public List<CustomerContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<CustomerContact> contacts) {
        this.contacts = contacts;
    }

    public List<Integration> getIntegrations() {
        return integrations;
    }

    public boolean isNewRecord() {
        return newRecord;
    }

    public void setNewRecord(boolean newRecord) {
        this.newRecord = newRecord;
    }

    //endregion

    public void setKey(String key) {
        this.uniqueId = key;
    }

    // Com texto, o id é a chave local
    public void setId(String key) {
        this.uniqueId = key;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public Integer getIdWeb() {
        return id;
    }

    public Integer getExternalId() {
        return id;
    }

    public Customer getRecord() {
        return this;
    }

    //region documentos

    // CPF, senão CNPJ, senão documento estrangeiro
    public String getDocument() {
        if (!FormatUtils.isEmptyText(cpf)) return cpf;
        if (!FormatUtils.isEmptyText(cnpj)) return cnpj;
        return foreignDocument;
    }

    // Grava o documento no campo do seu tipo; o que não é CPF nem CNPJ vai para o documento estrangeiro
    public void setDocument(String document) {
        cpf = null;
        cnpj = null;
        if (document != null && new CpfRule().isValidCpf(document)) {
            cpf = document;
        } else if (document != null && new CnpjRule().isValidCnpj(document)) {
            cnpj = document;
        } else {
            foreignDocument = document;
        }
    }

    public void setRne(String rne) {
        this.foreignDocument = rne;
    }

    public boolean isCompany() {
        return Boolean.TRUE.equals(legalPerson);
    }

    public void setCompany(boolean company) {
        this.legalPerson = company;
    }

    //endregion

    //region identificação (rfid / identificador)

    public String getDeviceId() {
        return rfid;
    }

    public void setDeviceId(String rfid) {
        this.rfid = rfid;
    }

    public String getTagId() {
        return rfid;
    }

    public void setTagId(String rfid) {
        this.rfid = rfid;
    }

    public String getStoreValue() {
        return rfid;
    }

    public void setIntegrationLink(String rfid) {
        this.rfid = rfid;
    }

    public void setExternalId(String rfid) {
        this.rfid = rfid;
    }

    public String getIdentifier() {
        return identificator;
    }

    public String getCode() {
        return identificator;
    }

    public boolean isIdentifiedByCode() {
        return FormatUtils.isEmptyText(getDocument()) && !FormatUtils.isEmptyText(identificator);
    }

    public String getCustomerReference() {
        return FormatUtils.isEmptyText(getDocument()) ? getPhone() : getDocument();
    }

    public String getNotes() {
        return observation;
    }

    //endregion

    //region data de nascimento

    public String getBirthDate() {
        return birthdate;
    }

    public void setBirthDate(String birthdate) {
        this.birthdate = birthdate;
    }

    public void setBirthday(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getBirthdateIso() {
        return birthdate;
    }

    public String getBirthdateForeign() {
        return birthdate;
    }

    public String getForeignBirthdate() {
        return birthdate;
    }

    public String getBirthdateFallback() {
        return birthdate;
    }

    //endregion

    //region contato e endereço principais

    private CustomerContact mainContact() {
        return contacts == null || contacts.isEmpty() ? null : contacts.get(0);
    }

    public String getEmail() {
        return mainContact() == null ? null : mainContact().getEmail();
    }

    public String getPhone() {
        return mainContact() == null ? null : mainContact().getPhone();
    }

    public String getCellphone() {
        CustomerContact contact = mainContact();
        if (contact == null) return null;
        return FormatUtils.isEmptyText(contact.getCellPhone()) ? contact.getPhone() : contact.getCellPhone();
    }

    public String getCep() {
        return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getZipCode();
    }

    public boolean isBillingSameAsContact() {
        return Boolean.TRUE.equals(billingSameAsContact);
    }

    public void setBillingSetup(CustomerBillingSetup setup) {
        this.customerBillingSetup = setup;
    }

    //endregion

    //region saldo

    public Double getBalance() {
        return credit;
    }

    public void setBalance(Double balance) {
        this.credit = balance;
    }

    //endregion

    //region integrações

    private Integration findIntegration(String source) {
        for (Integration integration : integrations) {
            if (source != null && source.equals(integration.getSource())) {
                return integration;
            }
        }
        return null;
    }

    // Código do cliente na plataforma
    public String getExternalId(String source) {
        Integration integration = findIntegration(source);
        return integration == null ? null : integration.getIntegrationId();
    }

    public void putIntegrationId(String source, String integrationId) {
        Integration integration = findIntegration(source);
        if (integration == null) {
            integration = new Integration();
            integration.setSource(source);
            integrations.add(integration);
        }
        integration.setIntegrationId(integrationId);
    }

    // Integração de origem do cliente
    public void setIntegrationId(String source) {
        this.source = source;
    }

    public String getIntegrationId(String source) {
        return getExternalId(source);
    }

    public String getIntegrationValue(String source) {
        return getExternalId(source);
    }

    public String getIntegrationAddinfo(String source) {
        return getExternalId(source);
    }

    public void setExternalId(String source, String integrationId) {
        putIntegrationId(source, integrationId);
    }

    public void setIntegration(String source, String integrationId) {
        putIntegrationId(source, integrationId);
    }

    public void setIntegrationValue(String source, String integrationId) {
        putIntegrationId(source, integrationId);
    }

    public void putIntegrationAddinfo(String source, String integrationId) {
        putIntegrationId(source, integrationId);
    }

    //endregion

    //region situação

    public boolean isActive() {
        return deletedAt == null;
    }

    public void setActive(boolean active) {
        this.deletedAt = active ? null : FormatUtils.nowDateTimeMillis();
    }

    public boolean isEnabled() {
        return isActive();
    }

    // Cliente padrão (consumidor final)
    public boolean isDefaultConsumer() {
        return "1".equals(uniqueId);
    }

    // O consumidor padrão não é enviado à nuvem
    public boolean isLocked() {
        return isDefaultConsumer();
    }

    public boolean isFlagUpdate() {
        return Boolean.TRUE.equals(flagUpdate);
    }

    public boolean isPendingSync() {
        return isFlagUpdate();
    }

    public boolean isIncomplete() {
        return isFlagUpdate();
    }

    public void setPendingSync(boolean pending) {
        this.flagUpdate = pending;
    }

    public void setFlgActive(boolean pending) {
        this.flagUpdate = pending;
    }

    public void setSynced(boolean synced) {
        this.flagUpdate = !synced;
    }

    public boolean isSynchronized() {
        return syncedAt != null;
    }

    public void setSynchronizedAt(String syncedAt) {
        this.syncedAt = syncedAt;
    }

    public void setImported(boolean imported) {
        this.newRecord = imported;
    }

    public void applyClientInfo(String clientInfo) {
        this.clientInfo = clientInfo;
    }

    //endregion

    @Override
    public boolean isValid() {
        return !FormatUtils.isEmptyText(getKey()) && !FormatUtils.isEmptyText(name);
    }

    // Modelo enviado ao POS e à nuvem: sem o saldo, que é lido da integração a cada consulta
    public Customer toPosModel() {
        Customer model = copy();
        model.setCredit(null);
        return model;
    }

    public Customer toDocument() {
        return toPosModel();
    }

    public Customer fromJson(String json) {
        return fromJson2(json);
    }

    public String toJson() {
        return FormatUtils.toJsonDefault(this, true);
    }

    @Override
    public JsonElement toJsonElement() {
        return new CustomerJsonSerializer().serializeCustomer(this, null, null);
    }

    @Override
    public String toPrettyJson() {
        return new GsonBuilder()
                .registerTypeAdapter(getClass(), new CustomerJsonSerializer())
                .serializeNulls().create().toJson(this);
    }
}
