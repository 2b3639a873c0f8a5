/*
 * Holds one item's IBS/CBS base, the state, municipal and CBS detail groups, and the summed IBS
 * amount. The calcular methods read the base and each detail's rate or value but store nothing.
 * Callers must therefore copy the results into the details and valorIbs before writeXml, and
 * calcularTotalIbs needs both IBS details to carry values.
 */
package nfe.ibscbs;

import cfe.util.XmlUtil;
import nfe.group.XmlGroup;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class GrupoIbsCbs extends XmlGroup {

    private String baseCalculo;
    private IbsCbsDetalhe ibsUf;
    private IbsCbsDetalhe ibsMun;
    private IbsCbsDetalhe cbs;

    private String valorIbs;

    public String getBaseCalculo() {
        return baseCalculo;
    }

    public void setBaseCalculo(String baseCalculo) {
        this.baseCalculo = baseCalculo;
    }

    public IbsCbsDetalhe getIbsUf() {
        return ibsUf;
    }

    public void setIbsUf(IbsCbsDetalhe ibsUf) {
        this.ibsUf = ibsUf;
    }

    public IbsCbsDetalhe getIbsMun() {
        return ibsMun;
    }

    public void setValorIbs(String valorIbs) {
        this.valorIbs = valorIbs;
    }

    public void setIbsMun(IbsCbsDetalhe ibsMun) {
        this.ibsMun = ibsMun;
    }

    public String getValorIbs() {
        return valorIbs;
    }

    public IbsCbsDetalhe getCbs() {
        return cbs;
    }

    public void setCbs(IbsCbsDetalhe cbs) {
        this.cbs = cbs;
    }

    public BigDecimal calcularTotalIbs() {
        // Adds the state and municipal values and rounds to two places. For example, 10.125 plus
        // 5.00 gives 15.125, which HALF_UP turns into 15.13. A null ibsUf or ibsMun throws
        // NullPointerException.
        return XmlUtil.toBigDecimal(getIbsUf().getValor()).add(XmlUtil.toBigDecimal(getIbsMun().getValor())).setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal calcularIbsUf() {
        // Each rate method applies percentOf to the shared base and one detail's rate, then rounds
        // the result to two places with HALF_UP.
        return XmlUtil.percentOf(getBaseCalculo(), getIbsUf().getAliquota()).setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal calcularIbsMun() {
        return XmlUtil.percentOf(getBaseCalculo(), getIbsMun().getAliquota()).setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal calcularCbs() {
        return XmlUtil.percentOf(getBaseCalculo(), getCbs().getAliquota()).setScale(2, RoundingMode.HALF_UP);
    }

    @Override
    public boolean validate() throws Exception {
        XmlUtil.isEmptyNode(getIbsMun());
        XmlUtil.isEmptyNode(getIbsUf());
        XmlUtil.isEmptyNode(getCbs());
        return true;
    }

    @Override
    public void writeXml() throws Exception {
        openTag("gIBSCBS");
        writeValue("vBC", getBaseCalculo());
        writeNamedChild("IBSUF", getIbsUf());
        writeNamedChild("IBSMun", getIbsMun());
        writeValue("vIBS", getValorIbs());
        writeNamedChild("CBS", getCbs());
    }
}
