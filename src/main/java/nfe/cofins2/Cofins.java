/*
 * Holds the COFINS figures of one item, keyed by a PisCst whose tax type decides how the amount is
 * computed, which fields validate demands and which elements writeXml emits. calcular derives the
 * amount and stores it as formatted text in valor, so it must run before validate or writeXml
 * unless valor is set by hand. ALIQUOTA uses base and rate, QUANTIDADE uses quantity and per-unit
 * rate, and OUTRO uses whichever of those pairs is complete.
 */
package nfe.cofins2;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import nfe.codigos.PisCalcMethod;
import nfe.codigos.PisCst;
import nfe.group.XmlGroup;

import java.math.BigDecimal;

public class Cofins extends XmlGroup {

    /**
     * The CST given at construction; a null here makes getTipo null, which zeroes calcular, makes
     * validate return false and makes writeXml write nothing.
     */
    private PisCst calculo;
    private String baseCalculo;
    private String aliquota;
    private String valor;
    private String quantidade;
    private String aliquotaQuantidade;
    private String valorOutro;

    public Cofins(PisCst calculo) {
        this.calculo = calculo;
    }

    public BigDecimal calcular() {
        // A null type yields zero before the switch is reached, because switching on a null enum
        // would throw NullPointerException.
        BigDecimal cofins = getTipo() == null ? BigDecimal.ZERO : switch (getTipo()) {
            case ALIQUOTA ->
                    XmlUtil.percentOf(getBaseCalculo(), getAliquota());
            case QUANTIDADE ->
                    XmlUtil.multiplyStrings(getAliquotaQuantidade(), getQuantidade());
            // OUTRO prefers the rate pair. With base "100.00" and aliquota null, but quantidade
            // and aliquotaQuantidade both set, the quantity branch runs. With neither pair
            // complete the amount is zero.
            case OUTRO -> getBaseCalculo() != null && getAliquota() != null
                    ? XmlUtil.percentOf(getBaseCalculo(), getAliquota())
                    : getQuantidade() != null && getAliquotaQuantidade() != null
                    ? XmlUtil.multiplyStrings(getAliquotaQuantidade(), getQuantidade())
                    : BigDecimal.ZERO;
            // Any other type, such as NAO_TRIBUTADO, carries no amount.
            default -> BigDecimal.ZERO;
        };
        // The amount is stored as formatted text and parsed back, so the number returned is
        // exactly what writeXml will emit as vCOFINS.
        setValor(XmlUtil.formatAmount(cofins));
        return XmlUtil.toBigDecimal(getValor());
    }

    public PisCalcMethod getTipo() {
        return getCalculo() == null ? null : getCalculo().getTaxType();
    }

    public PisCst getCalculo() {
        return calculo;
    }

    public void setCalculo(PisCst calculo) {
        this.calculo = calculo;
    }

    public String getBaseCalculo() {
        return baseCalculo;
    }

    public void setBaseCalculo(String baseCalculo) {
        this.baseCalculo = baseCalculo;
    }

    public String getAliquota() {
        return aliquota;
    }

    public void setAliquota(String aliquota) {
        this.aliquota = aliquota;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(String quantidade) {
        this.quantidade = quantidade;
    }

    public String getAliquotaQuantidade() {
        return aliquotaQuantidade;
    }

    public void setAliquotaQuantidade(String aliquotaQuantidade) {
        this.aliquotaQuantidade = aliquotaQuantidade;
    }

    public String getValorOutro() {
        return valorOutro;
    }

    public void setValorOutro(String valorOutro) {
        this.valorOutro = valorOutro;
    }

    @Override
    public boolean validate() throws NfeValidationException {

        // Without a tax type there is nothing to check and the group reports itself invalid. OUTRO
        // and NAO_TRIBUTADO pass with no field required.
        if (getTipo() == null) {
            return false;
        }

        if (PisCalcMethod.ALIQUOTA.equals(getTipo())) {
            XmlUtil.requireText(getBaseCalculo(), "o valor da BC do COFINS do COFINS Aliq");
            XmlUtil.requireText(getAliquota(), "Alíquota do COFINS (em percentual) do COFINS Aliq");
            XmlUtil.requireText(getValor(), "Valor do COFINS do COFINS Aliq");
        }

        if (PisCalcMethod.QUANTIDADE.equals(getTipo())) {
            XmlUtil.requireText(getQuantidade(), "Quantidade Vendida do COFINS do COFINS Qtde");
            XmlUtil.requireText(getAliquotaQuantidade(), "Alíquota do COFINS (em reais) do COFINS Qtde");
            XmlUtil.requireText(getValor(), "Valor do COFINS do COFINS Qtde");
        }

        return true;
    }

    @Override
    public void writeXml() throws Exception {
        PisCalcMethod tipo = getTipo();
        if (tipo == null) {
            return;
        }

        // The tag name takes the tax type's code as a suffix, and CST is always the first element
        // inside it.
        openTag("COFINS" + tipo.getCode());
        writeEnumField("CST", getCalculo());

        // The untaxed group ends after CST, with no base, rate or amount.
        if (PisCalcMethod.NAO_TRIBUTADO.equals(tipo)) {
            return;
        }

        // OUTRO falls into both of the following blocks, so it writes the rate pair and then the
        // quantity pair before vCOFINS.
        if (PisCalcMethod.ALIQUOTA.equals(tipo) || PisCalcMethod.OUTRO.equals(tipo)) {
            writeValue("vBC", getBaseCalculo());
            writeValue("pCOFINS", getAliquota());
        }

        if (PisCalcMethod.QUANTIDADE.equals(tipo) || PisCalcMethod.OUTRO.equals(tipo)) {
            writeValue("qBCProd", getQuantidade());
            writeValue("vAliqProd", getAliquotaQuantidade());
        }

        writeValue("vCOFINS", getValor());
    }
}
