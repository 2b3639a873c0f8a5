/*
 * Reads typed values from a Gson JsonObject with a caller-supplied fallback, and runs an external
 * command to capture its output. The three-argument getters return the fallback when the object is
 * null, the key is absent or its value is JSON null. The two-argument overloads use null as the
 * fallback. execute starts a process, closes its input, reads stderr on another thread while
 * reading stdout, and throws if stderr held any non-blank text.
 */
package balance;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;

public class BalanceUtils {

    /**
     * Relative paths with backslash separators built on this prefix, so ELGIN_DLL_PATH is
     * vendor\balance\elgin\E1_Balanca.
     */
    public static final String VENDOR_DIR = "vendor\\balance\\";
    public static final String ELGIN_DLL_PATH = VENDOR_DIR + "elgin\\E1_Balanca";
    public static final String FILIZOLA_DLL_PATH = VENDOR_DIR + "filizola\\PcScale";
    public static final String TOLEDO_DLL_PATH = VENDOR_DIR + "toledo\\P05";
    public static final String URANO_DLL_PATH = VENDOR_DIR + "urano\\LePeso";

    public static String getString(JsonObject jsonObject, String key, String value) {
        if (jsonObject == null) {
            return value;
        }

        if (!jsonObject.has(key)) {
            return value;
        }

        if(jsonObject.get(key).isJsonNull()){
            return value;
        }

        // Gson does the conversion here, so a value that is an object or array can throw instead
        // of returning the fallback.
        return jsonObject.get(key).getAsString();
    }

    public static Integer getInteger(JsonObject jsonObject, String key, Integer value) {
        if (jsonObject == null) {
            return value;
        }

        if (!jsonObject.has(key)) {
            return value;
        }

        if(jsonObject.get(key).isJsonNull()){
            return value;
        }

        // A present string that is not a number throws NumberFormatException rather than returning
        // the fallback.
        return jsonObject.get(key).getAsInt();

    }

    public static Boolean getBoolean(JsonObject jsonObject, String key, Boolean value) {
        if (jsonObject == null) {
            return value;
        }

        if (!jsonObject.has(key)) {
            return value;
        }

        if(jsonObject.get(key).isJsonNull()){
            return value;
        }

        return jsonObject.get(key)
                .getAsBoolean();
    }

    public static String getString(JsonObject jsonObject, String key) {
        return getString(jsonObject, key, (String) null);
    }

    public static Integer getInteger(JsonObject jsonObject, String key) {
        return getInteger(jsonObject, key, (Integer) null);
    }

    public static Boolean getBoolean(JsonObject jsonObject, String key) {
        return getBoolean(jsonObject, key, (Boolean) null);
    }

    public static String execute(String... strings) throws IOException {

        Process p = Runtime.getRuntime().exec(strings);
        // Closing stdin gives a child that reads input an end of stream instead of leaving it
        // waiting.
        p.getOutputStream().close();
        // o erro é lido junto com a saída: um processo que enche um dos dois fluxos ficaria parado
        StringBuilder sbError = new StringBuilder();
        CompletableFuture<Void> errorReader = CompletableFuture.runAsync(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                String line;
                while ((line = input.readLine()) != null) {
                    // Error lines are joined with no separator, while stdout lines below each get
                    // a trailing newline: output "a", "b" becomes "a\nb\n".
                    sbError.append(line);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        BufferedReader inputStream = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String s = null;
        while ((s = inputStream.readLine()) != null) {
            sb.append(s).append("\n");
        }
        inputStream.close();
        // Waits until stderr is fully read before it is inspected. An UncheckedIOException from
        // the reader arrives here wrapped in a CompletionException.
        errorReader.join();

        String error = sbError.toString();
        // Only the stderr text decides failure, and it becomes the exception message.
        if (!error.trim().isEmpty()) {
            throw new IOException(error);
        }

        p.getErrorStream().close();

        return sb.toString();
    }
}
