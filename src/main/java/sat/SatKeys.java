/*
 * String constants naming the JsonObject properties that SatDevice fills, plus two vendor
 * directory prefixes. Which reply field a key names is set by the order of SatDevice's key lists,
 * not by the order here.
 */
package sat;

public class SatKeys {

    /**
     * Directory prefixes ending in a separator; the SAT one uses forward slashes and the MFE one
     * backslashes.
     */
    public static final String VENDOR_SAT_DIR = "vendor/sat/";
    public static final String VENDOR_MFE_DIR = "vendor\\mfe\\";

    /**
     * Boolean set on every parsed result; true for a blank reply, a short reply or a parse
     * failure.
     */
    public static final String ERROR = "error";
    /**
     * First field of every reply in SatDevice's key lists.
     */
    public static final String SESSION_NUMBER = "numeroSessao";
    /**
     * Second field of every reply; RESPONSE_KEY_C is the third field only in sale and
     * queryWithKeys.
     */
    public static final String RESPONSE_KEY_E = "EEEEE";
    public static final String RESPONSE_KEY_C = "CCCC";
    /**
     * Also holds the fixed text or the raw reply when parsing fails.
     */
    public static final String MESSAGE = "mensagem";
    public static final String CODE = "cod";
    public static final String SEFAZ_MESSAGE = "mensagemSEFAZ";
    public static final String CSR_KEY = "CSR";
    /**
     * Base64 fields; parseResponse adds their decoded text under CFE_FILE and LOG_FILE.
     */
    public static final String CFE_BASE64 = "arquivoCFeBase64";
    public static final String TIMESTAMP = "timeStamp";
    public static final String QUERY_KEY = "chaveConsulta";
    public static final String FISCAL_DOC_NUMBER = "numDocFiscal";
    public static final String CFE_TOTAL_VALUE = "valorTotalCFe";
    public static final String CPF_CNPJ = "CPFCNPJValue";
    public static final String QRCODE_SIGNATURE = "assinaturaQRCODE";
    public static final String RETURN_CONTENT = "ConteudoRetorno";
    public static final String LOG_BASE64 = "arquivoLogBase64";
    public static final String CFE_FILE = "arquivoCFe";
    public static final String LOG_FILE = "arquivoLog";
    /**
     * From here to STATUS, the keys of queryOperationalStatus, in the same order as its list.
     */
    public static final String SERIAL_NUMBER = "numeroSerie";
    public static final String LAN_TYPE = "tipoLan";
    public static final String IP = "ip";
    public static final String MAC = "mac";
    public static final String NETMASK = "mask";
    public static final String GATEWAY = "gateway";
    public static final String NDS = "nds";
    public static final String NDS2 = "nds2";
    public static final String LAN_STATUS = "statusLan";
    public static final String BATTERY = "bateria";
    public static final String MEMORY = "memoria";
    public static final String MEMORY_USED = "memoriaUsada";
    public static final String DATA = "data";
    public static final String FIRMWARE = "firmware";
    public static final String LAYOUT = "layout";
    public static final String LAST_CFE = "ultimoCFe";
    public static final String FIRST_PENDING_CFE = "primeiroCFePendente";
    public static final String LAST_PENDING_CFE = "ultimoCFePendente";
    public static final String CFE_DATE = "dataCfe";
    public static final String SEFAZ_DATE = "dataSEFAZ";
    public static final String CERTIFICATE_DATE = "dataCertificado";
    public static final String CERTIFICATE_EXPIRY_DATE = "dataVencimentoCertificado";
    public static final String STATUS = "status";

}
