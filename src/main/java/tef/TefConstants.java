package tef;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Fixed identification that TefManager passes to every gateway through configure.
 */
public class TefConstants {
    public static final String APP_NAME = "PDV 2.0";
    public static final String VERSION = "2.0";
    public static final String DEVELOPER = "EXAMPLE SOFTWARE Ltda";
    public static final String CNPJ = "00000000000000";
    /**
     * Relative path, resolved against the process working directory.
     */
    public static final String PROPERTIES_FILE = "tef.properties";
    // valores vão às bibliotecas no formato brasileiro (vírgula decimal), qualquer que seja o idioma da máquina
    public static final DecimalFormatSymbols AMOUNT_SYMBOLS = DecimalFormatSymbols.getInstance(new Locale("pt", "BR"));
}
