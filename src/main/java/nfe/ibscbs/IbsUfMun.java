/*
 * Holds the deferred, returned and IBS amounts for one level, either state or municipal. It writes
 * them under a tag named from the type string given to writeGroup.
 */
package nfe.ibscbs;

import nfe.group.XmlGroup;

public class IbsUfMun extends XmlGroup {

    private String valorDiferido;
    private String valorDevolvido;
    private String valorIbs;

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

    public String getValorIbs() {
        return valorIbs;
    }

    public void setValorIbs(String valorIbs) {
        this.valorIbs = valorIbs;
    }

    @Override
    public void writeGroup(String tipo) throws Exception {
        // With tipo "Mun" the output is gIBSMun holding vDif, vDevTrib and vIBSMun.
        openTag("gIBS"+tipo);
        writeValue("vDif", getValorDiferido());
        writeValue("vDevTrib", getValorDevolvido());
        writeValue("vIBS"+tipo, getValorIbs());
    }
}
