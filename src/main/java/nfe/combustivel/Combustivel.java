/*
 * Carries the fuel details of a product line and writes them as a comb element. validate demands
 * only the ANP product code, the ANP description and the consumption state; the percentages,
 * starting value, CODIF and temperature are optional. writeXml emits every field in a fixed order
 * that follows its call order, with the consumption state written through its enum field.
 */
package nfe.combustivel;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import nfe.codigos.StateCode;
import nfe.group.XmlGroup;

public class Combustivel extends XmlGroup {

    private String codigoProdutoAnp;
    private String descricaoAnp;
    private String percentualGlp;
    private String percentualGasNacional;
    private String percentualGasImportado;
    private String valorPartida;
    private String codif;
    private String temperatura;
    /**
     * Held as a StateCode enum rather than text, so it goes through writeEnumField and
     * requireNotNull instead of writeValue and requireText.
     */
    private StateCode ufConsumo;

    public String getCodigoProdutoAnp() {
        return codigoProdutoAnp;
    }

    public void setCodigoProdutoAnp(String codigoProdutoAnp) {
        this.codigoProdutoAnp = codigoProdutoAnp;
    }

    public String getDescricaoAnp() {
        return descricaoAnp;
    }

    public void setDescricaoAnp(String descricaoAnp) {
        this.descricaoAnp = descricaoAnp;
    }

    public String getPercentualGlp() {
        return percentualGlp;
    }

    public void setPercentualGlp(String percentualGlp) {
        this.percentualGlp = percentualGlp;
    }

    public String getPercentualGasNacional() {
        return percentualGasNacional;
    }

    public void setPercentualGasNacional(String percentualGasNacional) {
        this.percentualGasNacional = percentualGasNacional;
    }

    public String getPercentualGasImportado() {
        return percentualGasImportado;
    }

    public void setPercentualGasImportado(String percentualGasImportado) {
        this.percentualGasImportado = percentualGasImportado;
    }

    public String getValorPartida() {
        return valorPartida;
    }

    public void setValorPartida(String valorPartida) {
        this.valorPartida = valorPartida;
    }

    public String getCodif() {
        return codif;
    }

    public void setCodif(String codif) {
        this.codif = codif;
    }

    public String getTemperatura() {
        return temperatura;
    }

    public void setTemperatura(String temperatura) {
        this.temperatura = temperatura;
    }

    public StateCode getUfConsumo() {
        return ufConsumo;
    }

    public void setUfConsumo(StateCode ufConsumo) {
        this.ufConsumo = ufConsumo;
    }

    @Override
    public boolean validate() throws NfeValidationException {
        // Only these three fields are checked, and each call receives the value and a Portuguese
        // label naming the field for its message. validate itself never returns false, so any
        // rejection has to come from these helpers.
        XmlUtil.requireText(getCodigoProdutoAnp(), "o Código de produto da ANP");
        XmlUtil.requireText(getDescricaoAnp(), "a Descrição do produto conforme ANP");
        XmlUtil.requireNotNull(getUfConsumo(), "a Sigla da UF de consumo");
        return true;
    }

    @Override
    public void writeXml() throws Exception {
        // The element order in the output is the order of the calls below, so moving a line moves
        // its element inside comb.
        openTag("comb");
        writeValue("cProdANP", getCodigoProdutoAnp());
        writeValue("descANP", getDescricaoAnp());
        writeValue("pGLP", getPercentualGlp());
        writeValue("pGNn", getPercentualGasNacional());
        writeValue("pGNi", getPercentualGasImportado());
        writeValue("vPart", getValorPartida());
        writeValue("CODIF", getCodif());
        writeValue("qTemp", getTemperatura());
        writeEnumField("UFCons", getUfConsumo());
    }
}
