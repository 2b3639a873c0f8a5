/*
 * Holds one rate, an optional reduction and the resulting value. They are written under element
 * names built from the type string passed to writeGroup, so one class serves every level.
 */
package nfe.ibscbs;

import cfe.util.XmlUtil;
import nfe.group.XmlGroup;

public class IbsCbsDetalhe extends XmlGroup {

    private String aliquota;
    private Reducao reducao;
    private String valor;

    public String getAliquota() {
        return aliquota;
    }

    public void setAliquota(String aliquota) {
        this.aliquota = aliquota;
    }

    public Reducao getReducao() {
        return reducao;
    }

    public void setReducao(Reducao reducao) {
        this.reducao = reducao;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    @Override
    public boolean validate() throws Exception {
        XmlUtil.isEmptyNode(getReducao());
        return true;
    }

    @Override
    public void writeGroup(String tipo) throws Exception {
        // With tipo "CBS" this writes gCBS containing pCBS, then the gRed reduction group, then
        // vCBS. Changing a prefix string renames every output that uses it.
        openTag("g"+tipo);
        writeValue("p"+tipo, getAliquota());
        writeChild(getReducao());
        writeValue("v"+tipo, getValor());
    }
}
