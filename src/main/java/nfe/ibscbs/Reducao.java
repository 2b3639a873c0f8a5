/*
 * Holds the rate reduction percentage and the effective rate, both as text, and writes them as
 * pRedAliq then pAliqEfet inside a gRed element. IbsCbsDetalhe nests this group between its rate
 * and its value.
 */
package nfe.ibscbs;

import nfe.group.XmlGroup;

public class Reducao extends XmlGroup {

    private String aliquotaReduzida;
    private String aliquotaEfetiva;

    public String getAliquotaReduzida() {
        return aliquotaReduzida;
    }

    public void setAliquotaReduzida(String aliquotaReduzida) {
        this.aliquotaReduzida = aliquotaReduzida;
    }

    public String getAliquotaEfetiva() {
        return aliquotaEfetiva;
    }

    public void setAliquotaEfetiva(String aliquotaEfetiva) {
        this.aliquotaEfetiva = aliquotaEfetiva;
    }

    @Override
    public void writeXml() throws Exception {
        openTag("gRed");
        writeValue("pRedAliq", getAliquotaReduzida());
        writeValue("pAliqEfet", getAliquotaEfetiva());
    }
}
