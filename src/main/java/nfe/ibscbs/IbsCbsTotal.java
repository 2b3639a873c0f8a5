/*
 * Holds the document-level IBS/CBS base together with the IBS and CBS total groups. It writes them
 * under IBSCBSTot: the base first, then the gIBS and gCBS children.
 */
package nfe.ibscbs;

import cfe.util.XmlUtil;
import nfe.group.XmlGroup;

public class IbsCbsTotal extends XmlGroup {

    private String baseCalculo;
    private GrupoIbs ibs;
    private GrupoCbs cbs;

    public String getBaseCalculo() {
        return baseCalculo;
    }

    public void setBaseCalculo(String baseCalculo) {
        this.baseCalculo = baseCalculo;
    }

    public GrupoIbs getIbs() {
        return ibs;
    }

    public void setIbs(GrupoIbs ibs) {
        this.ibs = ibs;
    }

    public GrupoCbs getCbs() {
        return cbs;
    }

    public void setCbs(GrupoCbs cbs) {
        this.cbs = cbs;
    }

    @Override
    public boolean validate() throws Exception {
        // validate returns true regardless of what isEmptyNode reports about either child.
        XmlUtil.isEmptyNode(getIbs());
        XmlUtil.isEmptyNode(getCbs());
        return true;
    }

    @Override
    public void writeXml() throws Exception {
        openTag("IBSCBSTot");
        writeValue("vBCIBSCBS", getBaseCalculo());
        writeChild(getIbs());
        writeChild(getCbs());
    }
}
