/*
 * Fixed Windows locations shared by drivers for turnstile data files.
 */
package telviza;

public class TurnstilePaths {

    public static final String TEST_FILE_PATH = "c:\\CatracaArquivo\\Teste.xml";
    public static final String CATRACA_DIR = "c:\\Catraca";
}
