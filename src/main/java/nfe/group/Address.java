/*
 * Holds a Brazilian street address and writes it as an XML group whose element name is chosen by
 * the caller, so one class can serve both the issuer's and the recipient's address. Fields are
 * filled through setters and checked by validate. writeGroup, which XmlGroup.buildXml invokes with
 * the tag name it received, then emits them. The country is fixed at construction and cannot be
 * changed afterwards.
 */
package nfe.group;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import nfe.codigos.StateCode;

public class Address extends XmlGroup {

    private final String countryCode;
    private final String countryName;
    private String street;
    private String number;
    private String complement;
    private String district;
    private String cityCode;
    private String cityName;
    private StateCode state;
    private String zip;
    private String phone;

    /**
     * Country code and name are final and have no setters, so every instance writes the same cPais
     * and xPais values.
     */
    public Address() {
        this.countryCode = "1058";
        this.countryName = "BRASIL";
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public String getCountryName() {
        return this.countryName;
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

    public String getZip() {
        return this.zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public boolean validate() throws NfeValidationException {
        XmlUtil.requireText(getStreet(), "o campo logradouro (xLgr) do endereço");
        XmlUtil.requireText(getNumber(), "o campo numero (nro) do endereço");
        XmlUtil.requireText(getDistrict(), "o campo bairro (xBairro) do endereço");
        XmlUtil.requireText(getCityCode(), "o campo código de municipio (cMun) do endereço");
        XmlUtil.requireText(getCityName(), "o campo nome do município (xMun) do endereço");
        XmlUtil.requireNotNull(getState(), "a união federativa do endereço");
        XmlUtil.requireText(getZip(), "o campo nome do cep do endereço");
        return true;
    }

    @Override
    public void writeGroup(String tagName) throws Exception {
        openTag(tagName);
        writeValue("xLgr", getStreet());
        writeValue("nro", getNumber());
        writeValue("xCpl", getComplement());
        writeValue("xBairro", getDistrict());
        writeValue("cMun", getCityCode());
        writeValue("xMun", getCityName());
        writeEnumField("UF", getState());
        writeValue("CEP", getZip());
        writeValue("cPais", getCountryCode());
        writeValue("xPais", getCountryName());
        writeValue("fone", getPhone());
    }
}
