/*
 * Lists PIS tax situation codes, each tied to the PisCalcMethod that decides how PisGroup computes
 * and writes the tax. The codes are two-digit strings matched exactly, so fromCode("1") returns
 * null while fromCode("01") returns PIS_01.
 */
package nfe.codigos;

public enum PisCst implements CodedEnum {
	   /**
	    * Codes 01 and 02 use the rate-based method, so PisGroup takes the value from vBC and pPIS.
	    */
	   PIS_01("01", PisCalcMethod.ALIQUOTA),
	   PIS_02("02", PisCalcMethod.ALIQUOTA),
	   /**
	    * Code 03 is the only quantity-based entry, using qBCProd and vAliqProd.
	    */
	   PIS_03("03", PisCalcMethod.QUANTIDADE),
	   /**
	    * Codes 04 to 09 are untaxed, so PisGroup computes zero and writes only the CST.
	    */
	   PIS_04("04", PisCalcMethod.NAO_TRIBUTADO),
	   PIS_05("05", PisCalcMethod.NAO_TRIBUTADO),
	   PIS_06("06", PisCalcMethod.NAO_TRIBUTADO), 
	   PIS_07("07", PisCalcMethod.NAO_TRIBUTADO),
	   PIS_08("08", PisCalcMethod.NAO_TRIBUTADO),
	   PIS_09("09", PisCalcMethod.NAO_TRIBUTADO),
	   
	   /**
	    * Codes 49 to 99 use OUTRO, where PisGroup accepts either a base-and-rate pair or a
	    * quantity-and-rate pair.
	    */
	   PIS_49("49", PisCalcMethod.OUTRO),
	   PIS_50("50", PisCalcMethod.OUTRO),
	   PIS_51("51", PisCalcMethod.OUTRO),
	   PIS_52("52", PisCalcMethod.OUTRO),
	   PIS_53("53", PisCalcMethod.OUTRO),
	   PIS_54("54", PisCalcMethod.OUTRO),
	   PIS_55("55", PisCalcMethod.OUTRO),
	   PIS_56("56", PisCalcMethod.OUTRO),
	   PIS_60("60", PisCalcMethod.OUTRO),
	   PIS_61("61", PisCalcMethod.OUTRO),
	   PIS_62("62", PisCalcMethod.OUTRO),
	   PIS_63("63", PisCalcMethod.OUTRO),
	   PIS_64("64", PisCalcMethod.OUTRO),
	   PIS_65("65", PisCalcMethod.OUTRO),
	   PIS_66("66", PisCalcMethod.OUTRO),
	   PIS_67("67", PisCalcMethod.OUTRO),
	   PIS_70("70", PisCalcMethod.OUTRO),
	   PIS_71("71", PisCalcMethod.OUTRO),
	   PIS_72("72", PisCalcMethod.OUTRO),
	   PIS_73("73", PisCalcMethod.OUTRO),
	   PIS_74("74", PisCalcMethod.OUTRO),
	   PIS_75("75", PisCalcMethod.OUTRO),
	   PIS_98("98", PisCalcMethod.OUTRO),
	   PIS_99("99", PisCalcMethod.OUTRO);

	   final String code;
	   /**
	    * Read by PisGroup.getTaxType; every constant sets it, so it is never null.
	    */
	   final PisCalcMethod taxType;

	   private PisCst(final String code, final PisCalcMethod taxType) {
		   this.code = code;
		   this.taxType = taxType;
	   }
	   
	@Override
	public String getCode() {
		return code;
	}

	public PisCalcMethod getTaxType() {
		return taxType;
	}
	
	public static PisCst fromCode( final String code ) {
		return CodedEnum.findByCode(PisCst.class, code);
	}
}
