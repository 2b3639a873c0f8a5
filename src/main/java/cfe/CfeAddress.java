package cfe;

import xml.binding.XmlField;
import xml.binding.XmlModel;

/**
 * Endereço do CF-e: local de entrega (entrega) e endereço do emitente (emit/enderEmit).
 */
public class CfeAddress extends XmlModel {

    @XmlField(name = "xLgr", mandatory = true, clearable = false, maxLength = 60)
    private String street;

    @XmlField(name = "nro", mandatory = true, clearable = false, maxLength = 60)
    private String number;

    @XmlField(name = "xCpl", clearable = false, maxLength = 60)
    private String complement;

    @XmlField(name = "xBairro", mandatory = true, clearable = false, maxLength = 60)
    private String district;

    @XmlField(name = "xMun", mandatory = true, clearable = false, maxLength = 60)
    private String city;

    @XmlField(name = "UF", clearable = false, exactLength = 2)
    private String federativeUnit;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setFederativeUnit(String federativeUnit) {
        this.federativeUnit = federativeUnit;
    }
}
