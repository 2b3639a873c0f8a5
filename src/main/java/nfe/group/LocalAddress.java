/*
 * Holds a place identified by CNPJ or CPF, plus street, number, district, city and state, and
 * writes it under an element name supplied by the caller. Unlike Address, it has no ZIP, country
 * or phone, and it demands exactly one of CNPJ or CPF. validate checks these rules, and
 * writeGroup, run from XmlGroup.buildXml, emits the fields in a fixed order.
 */
package nfe.group;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import nfe.codigos.StateCode;

public class LocalAddress extends XmlGroup {

    private String cnpj;
    private String cpf;
    private String street;
    private String number;
    private String complement;
    private String district;
    private String cityCode;
    private String cityName;
    private StateCode state;

    public String getCnpj() {
        return this.cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getCpf() {
        return this.cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getStreet() {
        return this.street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getComplement() {
        return this.complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getDistrict() {
        return this.district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCityCode() {
        return this.cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return this.cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public StateCode getState() {
        return this.state;
    }

    public void setState(StateCode state) {
        this.state = state;
    }

    @Override
    public boolean validate() throws NfeValidationException {
        // Exactly one identifier is allowed: setting both fails the first branch, and setting
        // neither fails the second. Both tests check for null only, so any non-null string counts
        // as given.
        if (getCnpj() != null && getCpf() != null) {
            throw new NfeValidationException("Não é possível setar o CPF para um endereço que já possue CNPJ");
        } else if (getCnpj() == null && getCpf() == null){
            throw new NfeValidationException("É obrigatório informar o campo CNPJ CPF do endereco");
        }
        // Complement is optional and not checked; the remaining fields are required, in this
        // order.
        XmlUtil.requireText(getStreet(), "o campo logradouro (xLgr) do endereço");
        XmlUtil.requireText(getNumber(), "o campo numero (nro) do endereço");
        XmlUtil.requireText(getDistrict(), "o campo bairro (xBairro) do endereço");
        XmlUtil.requireText(getCityCode(), "o campo código de municipio (cMun) do endereço");
        XmlUtil.requireText(getCityName(), "o campo nome do município (xMun) do endereço");
        XmlUtil.requireNotNull(getState(), "a união federativa do endereço");
        return true;
    }

    @Override
    public void writeGroup(String tagName) throws Exception {
        openTag(tagName);
        writeValue("CNPJ", getCnpj());
        writeValue("CPF", getCpf());
        writeValue("xLgr", getStreet());
        writeValue("nro", getNumber());
        writeValue("xCpl", getComplement());
        writeValue("xBairro", getDistrict());
        writeValue("cMun", getCityCode());
        writeValue("xMun", getCityName());
        writeEnumField("UF", getState());
    }
}
