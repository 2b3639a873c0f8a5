package cfe.total;

import xml.binding.XmlField;
import xml.binding.XmlModel;

/**
 * Totais de ISSQN do CF-e (ISSQNtot), calculados pelo SAT e lidos do CF-e que ele devolve.
 */
public class IssqnTotals extends XmlModel {

    @XmlField(name = "vBC")
    private String baseValue;

    @XmlField(name = "vISS")
    private String issValue;

    @XmlField(name = "vPIS")
    private String pisValue;

    @XmlField(name = "vCOFINS")
    private String cofinsValue;

    @XmlField(name = "vPISST")
    private String pisStValue;

    @XmlField(name = "vCOFINSST")
    private String cofinsStValue;
}
