package cfe;

import cfe.detail.Product;
import cfe.detail.Taxes;
import xml.binding.XmlField;
import xml.binding.XmlFieldType;
import xml.binding.XmlModel;

/**
 * Item do CF-e (det): produto e impostos, numerados pelo atributo nItem.
 */
public class CfeItem extends XmlModel {

    @XmlField(name = "nItem", attribute = true, mandatory = true, clearable = false, type = XmlFieldType.NUMBER)
    private String number;

    @XmlField(name = "prod", mandatory = true, clearable = false)
    private Product product;

    @XmlField(name = "imposto", mandatory = true, clearable = false)
    private Taxes taxes;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Taxes getTaxes() {
        return taxes;
    }

    public void setTaxes(Taxes taxes) {
        this.taxes = taxes;
    }
}
