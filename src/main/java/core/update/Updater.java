package core.update;

import app.system.ApiClient;
import app.system.SystemHelper;
import config.AppConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Atualização do servidor: lê a versão publicada no manifesto (AppConfig.updateManifestUrl, latest.yml com
 * "version:", "path:" e "sha512:"), baixa o instalador de uma versão mais nova para a pasta do servidor, confere o seu
 * SHA-512 (base64) com o do manifesto e, no Windows, o executa.
 * Cada mudança de situação vai a onStatus; getStatus() devolve a última.
 */
public class Updater extends Thread {

    private static final Logger log = LoggerFactory.getLogger("updater");

    private static String status = "Atualização não verificada";

    private final Runnable onStatus;

    public Updater(Runnable onStatus) {
        this.onStatus = onStatus;
        setName("Thread-Atualizacao");
        setDaemon(true);
        start();
    }

    public static String getStatus() {
        return status;
    }

    private void setStatus(String text) {
        status = text;
        onStatus.run();
    }

    @Override
    public void run() {
        synchronized (Updater.class) {
            if (AppConfig.skipUpdate) {
                setStatus("Atualização automática desativada");
                return;
            }
            try {
                setStatus("Verificando atualizações");
                Map<String, String> manifest = readManifest();
                String version = manifest.get("version");
                if (version == null) {
                    throw new IllegalStateException("manifesto sem versão");
                }
                if (compareVersions(version, AppConfig.version) <= 0) {
                    setStatus(String.format("Servidor atualizado (versão %s)", AppConfig.version));
                    return;
                }
                AppConfig.updateAvailable = true;
                if (Boolean.FALSE.equals(AppConfig.autoUpdateEnabled) || manifest.get("path") == null) {
                    setStatus(String.format("Nova versão %s disponível", version));
                    return;
                }
                setStatus(String.format("Baixando versão %s", version));
                Path installer = download(manifest.get("path"));
                String sha512 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(installer)));
                if (!sha512.equals(manifest.get("sha512"))) {
                    throw new IllegalStateException("instalador não confere com o sha512 do manifesto");
                }
                if (!SystemHelper.isWindows()) {
                    setStatus(String.format("Versão %s baixada em %s", version, installer));
                    return;
                }
                setStatus(String.format("Instalando versão %s", version));
                SystemHelper.runElevated(String.format(".\\%s /S", installer.getFileName()));
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                setStatus("Falha ao verificar atualizações: " + e.getMessage());
            }
        }
    }

    // Chaves de primeiro nível do latest.yml ("chave: valor")
    private Map<String, String> readManifest() throws Exception {
        Map<String, String> manifest = new HashMap<>();
        String text = ApiClient.readResponse(open(AppConfig.updateManifestUrl));
        for (String line : text == null ? new String[0] : text.split("\\r?\\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && !Character.isWhitespace(line.charAt(0)) && !line.startsWith("-")) {
                manifest.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim().replaceAll("^['\"]|['\"]$", ""));
            }
        }
        return manifest;
    }

    // O instalador fica ao lado do manifesto
    private Path download(String path) throws Exception {
        String url = AppConfig.updateManifestUrl.substring(0, AppConfig.updateManifestUrl.lastIndexOf('/') + 1) + path;
        Path target = Paths.get(SystemHelper.getWorkingDirectory(), Paths.get(path).getFileName().toString());
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    private HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = ApiClient.openConnection(url, "", "GET", new HashMap<>());
        connection.setDoOutput(false);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException(url + " -> " + connection.getResponseCode());
        }
        return connection;
    }

    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = number(left, i);
            int r = number(right, i);
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    // Dígitos iniciais da parte i ("20-beta" -> 20); 0 quando não há
    private static int number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
