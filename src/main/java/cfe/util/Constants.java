/*
 * Shared constants: country name and code, the date-time pattern that DateUtil.toDisplayDate
 * parses, the NFe namespace and two schema resource paths.
 */
package cfe.util;

public class Constants {
    public static final String COUNTRY_NAME = "BRASIL";
    public static final String COUNTRY_CODE = "1058";
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    public static final String NFE_NAMESPACE = "http://www.portalfiscal.inf.br/nfe";
    public static final String SCHEMA_LOCATION = "/PL_010b_NT2025_002_v1.30/nfe_v4.00.xsd";
    public static final String LEIAUTE_SCHEMA_LOCATION = "/PL_010b_NT2025_002_v1.30/leiauteNFe_v4.00.xsd";
}
