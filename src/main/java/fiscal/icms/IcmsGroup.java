/*
 * Picks, from a CST or CSOSN code, which of four ICMS item types to build, and stores it in the
 * matching field. fillIcms creates a new item on each matching call and passes origin, code and
 * rate through the IcmsItem setters. Before serialization, shouldSerialize calls checkExclusive
 * with IcmsItem.class and then returns true.
 */
package fiscal.icms;

import java.util.Arrays;
import xml.binding.XmlField;
import xml.binding.XmlModel;

public class IcmsGroup extends XmlModel {
	@XmlField(name = "ICMS00", clearable = false)
	private Icms00 icms00;
	
	@XmlField(name = "ICMS40", clearable = false)
	private Icms40 icms40;

	@XmlField(name = "ICMSSN102", clearable = false)
	private IcmsSn102 icmsSn102;

	@XmlField(name = "ICMSSN900", clearable = false)
	private IcmsSn900 icmsSn900;

	public Icms00 getIcms00() {
		return icms00;
	}

	public void setIcms00(Icms00 icms00) {
		this.icms00 = icms00;
	}

	public Icms40 getIcms40() {
		return icms40;
	}

	public void setIcms40(Icms40 icms40) {
		this.icms40 = icms40;
	}

	public IcmsSn102 getIcmsSn102() {
		return icmsSn102;
	}

	public void setIcmsSn102(IcmsSn102 icmsSn102) {
		this.icmsSn102 = icmsSn102;
	}

	public IcmsSn900 getIcmsSn900() {
		return icmsSn900;
	}

	public void setIcmsSn900(IcmsSn900 icmsSn900) {
		this.icmsSn900 = icmsSn900;
	}

	/**
	 * A null code returns with the group unchanged, and a code in no list, such as "10", builds
	 * nothing. Items set by earlier calls are not cleared, so calling with "00" and then "40"
	 * leaves both icms00 and icms40 set.
	 */
	public void fillIcms(String origin, String cst, String icmsRate) throws Exception {
		if (cst == null) {
			return;
		}
		
		if (Arrays.asList("00", "20", "90").contains(cst)) {
			setIcms00(new Icms00());
			getIcms00().setOrigin(origin);
			getIcms00().setCst(cst);
			getIcms00().setIcmsRate(icmsRate);
			
		} else if (Arrays.asList("40", "41", "60").contains(cst)) {
			setIcms40(new Icms40());
			getIcms40().setOrigin(origin);
			getIcms40().setCst(cst);
			
		} else if (Arrays.asList("102", "300", "400", "500").contains(cst)) {
			setIcmsSn102(new IcmsSn102());
			getIcmsSn102().setOrigin(origin);
			getIcmsSn102().setCst(cst);
			
		} else if (cst.equals("900")) {
			setIcmsSn900(new IcmsSn900());
			getIcmsSn900().setOrigin(origin);
			getIcmsSn900().setCst(cst);
			getIcmsSn900().setIcmsRate(icmsRate);
		}
	}

	@Override
	protected boolean shouldSerialize() throws Exception {
		checkExclusive(IcmsItem.class);
		
		return true;
	}
}
