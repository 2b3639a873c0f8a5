/*
 * Holds an item's IBS/CBS CST, its tax classification code and the gIBSCBS detail group, and
 * writes them under an IBSCBS element. The CST is given at construction but can be replaced later
 * through setCst. The CST and the classification are plain text.
 */
package nfe.ibscbs;

import cfe.util.XmlUtil;
import nfe.group.XmlGroup;

public class IbsCbsTrib extends XmlGroup {

    private String cst;
    private String codigoClassTrib;
    private GrupoIbsCbs grupoIbsCbs;

    public IbsCbsTrib(String cst) {
        this.cst = cst;
    }

    public String getCst() {
        return cst;
    }

    public void setCst(String cst) {
        this.cst = cst;
    }

    public String getCodigoClassTrib() {
        return codigoClassTrib;
    }

    public void setCodigoClassTrib(String codigoClassTrib) {
        this.codigoClassTrib = codigoClassTrib;
    }

    public GrupoIbsCbs getGrupoIbsCbs() {
        return grupoIbsCbs;
    }

    public void setGrupoIbsCbs(GrupoIbsCbs grupoIbsCbs) {
        this.grupoIbsCbs = grupoIbsCbs;
    }

    @Override
    public boolean validate() throws Exception {
        XmlUtil.isEmptyNode(getGrupoIbsCbs());

        return true;
    }

    @Override
    public void writeXml() throws Exception {
        openTag("IBSCBS");
        // CST and cClassTrib come before the nested gIBSCBS group in the output.
        writeValue("CST", getCst());
        writeValue("cClassTrib", getCodigoClassTrib());
        writeChild(getGrupoIbsCbs());
    }
}
