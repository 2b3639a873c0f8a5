/*
 * Holds five CBS amounts as text and writes them inside a gCBS element: deferred, returned, CBS,
 * presumed credit, and presumed credit under suspensive condition. No validation is overridden and
 * nothing is computed here, so the values must already be set and formatted before writeXml runs.
 */
package nfe.ibscbs;

import nfe.group.XmlGroup;

public class GrupoCbs extends XmlGroup {

    private String valorDiferido;
    private String valorDevolvido;
    private String valorCbs;
    private String valorCredPres;
    private String valorCredPresCondSus;

    public String getValorDiferido() {
        return valorDiferido;
    }

    public void setValorDiferido(String valorDiferido) {
        this.valorDiferido = valorDiferido;
    }

    public String getValorDevolvido() {
        return valorDevolvido;
    }

    public void setValorDevolvido(String valorDevolvido) {
        this.valorDevolvido = valorDevolvido;
    }

    public String getValorCbs() {
        return valorCbs;
    }

    public void setValorCbs(String valorCbs) {
        this.valorCbs = valorCbs;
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
    public void writeXml() throws Exception {
        // vDif and vDevTrib use the same element names as in IbsUfMun; only the enclosing gCBS tag
        // tells them apart.
        openTag("gCBS");
        writeValue("vDif", getValorDiferido());
        writeValue("vDevTrib", getValorDevolvido());
        writeValue("vCBS", getValorCbs());
        writeValue("vCredPres", getValorCredPres());
        writeValue("vCredPresCondSus", getValorCredPresCondSus());
    }
}
