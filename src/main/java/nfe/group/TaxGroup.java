/*
 * Collects the taxes of one product line: a total, ICMS or Simples ICMS, ISSQN, PIS, COFINS and an
 * IBS/CBS group. validate enforces which combinations are allowed. writeXml writes vTotTrib and
 * then each non-null tax group. ICMS, PIS and COFINS are wrapped in elements of those names, while
 * ISSQN and the import-tax group are appended as they build themselves.
 */
package nfe.group;

import org.w3c.dom.Node;

import cfe.util.XmlBuilder;
import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import nfe.cofins2.Cofins;
import nfe.ibscbs.IbsCbsTrib;
import nfe.icms.Icms;
import nfe.icms.IcmsSn;
import nfe.issqn.IssqnTax;
import nfe.pis.PisGroup;

public class TaxGroup extends XmlGroup {

	private String totalTaxes;
	private Icms icms;
	private IcmsSn icmsSimples;
	private PisGroup pis;
	private Cofins cofins;
	private IssqnTax issqn;
	private IbsCbsTrib importTax;

	public String getTotalTaxes() {
		return totalTaxes;
	}

	public void setTotalTaxes(String totalTaxes) {
		this.totalTaxes = totalTaxes;
	}

	public Icms getIcms() {
		return this.icms;
	}

	public void setIcms(Icms icms) {
		this.icms = icms;
	}

	public IcmsSn getIcmsSimples() {
		return this.icmsSimples;
	}

	public void setIcmsSimples(IcmsSn icmsSimples) {
		this.icmsSimples = icmsSimples;
	}

	public PisGroup getPis() {
		return this.pis;
	}

	public void setPis(PisGroup pis) {
		this.pis = pis;
	}

	public Cofins getCofins() {
		return this.cofins;
	}

	public void setCofins(Cofins cofins) {
		this.cofins = cofins;
	}

	public IssqnTax getIssqn() {
		return this.issqn;
	}

	public void setIssqn(IssqnTax issqn) {
		this.issqn = issqn;
	}

	public IbsCbsTrib getImportTax() {
		return this.importTax;
	}

	public void setImportTax(IbsCbsTrib importTax) {
		this.importTax = importTax;
	}

	// Wraps the child's XML in a tag with the given name and appends it to the current tag.
	private void writeChild(XmlGroup child, String wrapperName) throws Exception {
		// A null child is skipped, so an optional group adds nothing. The child is built against
		// this group's Document, which DOM requires for appendChild. The wrapper is attached only
		// after the child yields a root, so a child that opens no tag leaves no empty wrapper.
		if (child == null) return;
		XmlBuilder b = createTag(wrapperName);
		Node root = child.buildXml(getDocument(), null);
		if (root == null) return;
		b.getElement().appendChild(root);
		getCurrentElement().appendChild(b.getElement());
	}

	@Override
	public boolean validate() throws Exception {
		// ISSQN excludes both ICMS forms. For example, issqn and icms set together throws here,
		// while issqn alone passes this check and also satisfies the next one.
		if (getIssqn() != null && (getIcms() != null || getIcmsSimples() != null)) {
			throw new NfeValidationException("Grupo ISSQN mutuamente exclusivo com os grupos ICMS e II, isto é, se o grupo ISSQN for informado os grupos ICMS e II não serão informados e vice-versa.");
		}
		XmlUtil.requireAnyObject(getIcms(), getIcmsSimples(), getIssqn(),"o ICMS ou ICMSSN do imposto do produto");
		XmlUtil.requireNotNull(getCofins(), "o COFINS do imposto do produto");
		XmlUtil.requireNotNull(getPis(), "o PIS do imposto do produto");
		XmlUtil.requireText(getTotalTaxes(), "o vTotTrib do imposto do produto");
		XmlUtil.isEmptyNode(getIcms());
		XmlUtil.isEmptyNode(getIcmsSimples());
		XmlUtil.isEmptyNode(getPis());
		XmlUtil.isEmptyNode(getCofins());
		XmlUtil.isEmptyNode(getIssqn());
		XmlUtil.isEmptyNode(getImportTax());
		return true;
	}

	@Override
	public void writeXml() throws Exception {
		// vTotTrib comes first, then the groups in call order. The one-argument writeChild calls
		// resolve to XmlGroup's version, which appends without a wrapper.
		openTag("imposto");
		writeValue("vTotTrib", getTotalTaxes());
		writeChild(getIcms(), "ICMS");
		writeChild(getIcmsSimples(), "ICMS");
		writeChild(getIssqn());
		writeChild(getPis(), "PIS");
		writeChild(getCofins(), "COFINS");
		writeChild(getImportTax());
	}
}
