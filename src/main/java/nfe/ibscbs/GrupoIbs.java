/*
 * Groups the IBS totals split between state and municipality, each held as an IbsUfMun. It adds
 * the overall IBS amount and the presumed-credit values and writes all of them under gIBS.
 */
package nfe.ibscbs;

import cfe.util.XmlUtil;
import nfe.group.XmlGroup;

public class GrupoIbs extends XmlGroup {

    private IbsUfMun uf;
    private IbsUfMun mun;
    private String valorIbs;

    private String valorCredPres;
    private String valorCredPresCondSus;

    public IbsUfMun getUf() {
        return uf;
    }

    public void setUf(IbsUfMun uf) {
        this.uf = uf;
    }

    public IbsUfMun getMun() {
        return mun;
    }

    public void setMun(IbsUfMun mun) {
        this.mun = mun;
    }

    public String getValorIbs() {
        return valorIbs;
    }

    public void setValorIbs(String valorIbs) {
        this.valorIbs = valorIbs;
    }

    public String getValorCredPres() {
        return valorCredPres;
    }

    public void setValorCredPres(String valorCredPres) {
        this.valorCredPres = valorCredPres;
    }

    public String getValorCredPresCondSus() {
        return valorCredPresCondSus;
    }

    public void setValorCredPresCondSus(String valorCredPresCondSus) {
        this.valorCredPresCondSus = valorCredPresCondSus;
    }

    @Override
    public boolean validate() throws Exception {
        // The results of isEmptyNode are not consulted, so validate returns true whatever they
        // report.
        XmlUtil.isEmptyNode(getMun());
        XmlUtil.isEmptyNode(getUf());
        return true;
    }

    @Override
    public void writeXml() throws Exception {
        openTag("gIBS");
        // IbsUfMun builds its names from a type string in writeGroup. A type of UF gives gIBSUF
        // and vIBSUF, and a type of Mun gives gIBSMun and vIBSMun.
        writeNamedChild("UF", getUf());
        writeNamedChild("Mun", getMun());
        writeValue("vIBS", getValorIbs());
        writeValue("vCredPres", getValorCredPres());
        writeValue("vCredPresCondSus", getValorCredPresCondSus());
    }
}
