/*
 * Builds the one PIS item type that matches a CST code and stores it in the matching field.
 * fillPis maps the code to PisAliq, PisQty, PisNt, PisSimples or PisOther and passes only the
 * arguments that type uses. shouldSerialize calls checkExclusive with PisFields.class and then
 * returns true.
 */
package fiscal.pis;

import java.util.Arrays;
import xml.binding.XmlField;
import xml.binding.XmlModel;

public class PisGroup extends XmlModel {
	@XmlField(name = "PISAliq", clearable = false)
	private PisAliq aliq;

	@XmlField(name = "PISQtde", clearable = false)
	private PisQty qty;

	@XmlField(name = "PISNT", clearable = false)
	private PisNt nt;

	@XmlField(name = "PISSN", clearable = false)
	private PisSimples simples;

	@XmlField(name = "PISOutr", clearable = false)
	private PisOther other;

	public PisAliq getAliq() {
		return aliq;
	}

	public void setAliq(PisAliq aliq) {
		this.aliq = aliq;
	}

	public PisQty getQty() {
		return qty;
	}

	public void setQty(PisQty qty) {
		this.qty = qty;
	}

	public PisNt getNt() {
		return nt;
	}

	public void setNt(PisNt nt) {
		this.nt = nt;
	}

	public PisSimples getSimples() {
		return simples;
	}

	public void setSimples(PisSimples simples) {
		this.simples = simples;
	}

	public PisOther getOther() {
		return other;
	}

	public void setOther(PisOther other) {
		this.other = other;
	}

	/**
	 * A null code, or one in no list such as "10", changes nothing, and items from earlier calls
	 * stay set. For "03", base and rate are ignored; for "04", all four value arguments are
	 * ignored.
	 */
	public void fillPis(String cst, String base, String rate, String quantityBase, String unitRate) throws Exception {
		if (cst == null) {
			return;
		}

		if (Arrays.asList("01", "02", "05").contains(cst)) {
			setAliq(new PisAliq());
			getAliq().setCst(cst);
			getAliq().setBase(base);
			getAliq().setRate(rate);

		} else if (cst.equals("03")) {
			setQty(new PisQty());
			getQty().setCst(cst);
			getQty().setQuantityBase(quantityBase);
			getQty().setUnitRate(unitRate);

		} else if (Arrays.asList("04", "06", "07", "08", "09").contains(cst)) {
			setNt(new PisNt());
			getNt().setCst(cst);

		} else if (cst.equals("49")) {
			setSimples(new PisSimples());
			getSimples().setCst(cst);

		} else if (cst.equals("99")) {
			setOther(new PisOther());
			getOther().setCst(cst);
			getOther().setBase(base);
			getOther().setRate(rate);

			// Quantity fields are copied only when base and rate are both null. So "99" with base
			// "100.00" and quantity "1.0000" keeps base and drops the quantity.
			if ((base == null) && (rate == null)) {
				getOther().setQuantityBase(quantityBase);
				getOther().setUnitRate(unitRate);
			}
		}
	}

	@Override
	protected boolean shouldSerialize() throws Exception {
		checkExclusive(PisFields.class);

		return true;
	}
}
