package cfe.total;

import xml.binding.XmlField;
import xml.binding.XmlModel;

/**
 * Totais de ICMS do CF-e (ICMSTot), calculados pelo SAT e lidos do CF-e que ele devolve.
 */
public class IcmsTotals extends XmlModel {

    @XmlField(name = "vICMS")
    private String icmsValue;

    @XmlField(name = "vProd")
    private String productsValue;

    @XmlField(name = "vDesc")
    private String discountValue;

    @XmlField(name = "vPIS")
    private String pisValue;

    @XmlField(name = "vCOFINS")
    private String cofinsValue;

    @XmlField(name = "vPISST")
    private String pisStValue;

    @XmlField(name = "vCOFINSST")
    private String cofinsStValue;

    @XmlField(name = "vOutro")
    private String otherValue;
}
