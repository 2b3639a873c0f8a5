/*
 * Groups the invoice totals into a total element. It holds three sub-totals, and only icmsTot is
 * required.
 */
package nfe.group;

import cfe.util.XmlUtil;
import nfe.ibscbs.IbsCbsTotal;
import nfe.icms.IcmsTotal;
import nfe.issqn.IssqnTotal;

public class Total extends XmlGroup {

	private IcmsTotal icmsTot;
	private IssqnTotal ipiTot;
	private IbsCbsTotal issTot;

	public IcmsTotal getIcmsTot() {
		return icmsTot;
	}

	public void setIcmsTot(IcmsTotal icmsTot) {
		this.icmsTot = icmsTot;
	}

	public IssqnTotal getIpiTot() {
		return ipiTot;
	}

	public void setIpiTot(IssqnTotal ipiTot) {
		this.ipiTot = ipiTot;
	}

	public IbsCbsTotal getIssTot() {
		return issTot;
	}

	public void setIssTot(IbsCbsTotal issTot) {
		this.issTot = issTot;
	}

	@Override
	public boolean validate() throws Exception {
		// The other two sub-totals may be null and are only passed to XmlUtil.isEmptyNode.
		XmlUtil.requireNotNull(getIcmsTot(), "o grupo ICMSTot na sessao total da nota fiscal");

		XmlUtil.isEmptyNode(getIcmsTot());
		XmlUtil.isEmptyNode(getIpiTot());
		XmlUtil.isEmptyNode(getIssTot());

		return true;
	}

	@Override
	public void writeXml() throws Exception {
		openTag("total");
		// Children are written in the order icmsTot, ipiTot, issTot.
		writeChild(getIcmsTot());
		writeChild(getIpiTot());
		writeChild(getIssTot());
	}

}
