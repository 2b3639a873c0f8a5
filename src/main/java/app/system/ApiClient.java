package app.system;

import config.AppConfig;
import core.config.model.Terminal;
import core.data.mongo.AppSessionDao;
import exceptions.ApiException;
import exceptions.NotFoundException;
import functional.Filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cliente HTTP da API da nuvem (AppConfig.endPoint, com o token do terminal) e dos servidores da rede:
 * o servidor local (AppConfig.SERVER_URL) e os outros servidores, na porta AppConfig.httpPort.
 */
public class ApiClient {

    private static final Logger logger = LoggerFactory.getLogger("api-client");

    private static HttpClient httpClient;

    /**
     * Cabeçalhos das chamadas à nuvem: JSON, o token do terminal (Authorization) e o seu id (Device-ID).
     */
    public static Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        try {
            Terminal terminal = new AppSessionDao().findCurrent();
            if (terminal != null) {
                headers.put("Authorization", terminal.getLicenseKey());
                headers.put("Device-ID", terminal.getKey());
            }
        } catch (Exception e) {
            logger.warn("Terminal sem sessão: {}", e.getMessage());
        }
        return headers;
    }

    public static Map<String, String> defaultHeaders() {
        return getDefaultHeaders();
    }

    public static HttpURLConnection openConnection(String route, String method) throws IOException {
        return openConnection(route, method, new HashMap<>());
    }

    public static HttpURLConnection openApiConnection(String route, String method) throws IOException {
        return openConnection(route, method);
    }

    /**
     * Conexão com a nuvem; os cabeçalhos dados se somam aos padrões (e os substituem).
     */
    public static HttpURLConnection openConnection(String route, String method, Map<String, String> headers) throws IOException {
        Map<String, String> all = getDefaultHeaders();
        all.putAll(headers);
        return openConnection(AppConfig.endPoint, route, method, all);
    }

    public static HttpURLConnection openConnection(String route, String method, int connectTimeout, int readTimeout) throws IOException {
        return openConnection(AppConfig.endPoint, route, method, getDefaultHeaders(), connectTimeout, readTimeout);
    }

    public static HttpURLConnection openConnection(String baseUrl, String route, String method, Map<String, String> headers) throws IOException {
        return openConnection(baseUrl, route, method, headers, AppConfig.connectTimeout, AppConfig.readTimeout);
    }

    /**
     * Conexão com baseUrl + route, só com os cabeçalhos dados. O corpo, se houver, é escrito por quem chama.
     */
    public static HttpURLConnection openConnection(String baseUrl, String route, String method, Map<String, String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + route).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        if (headers != null) {
            headers.forEach((key, value) -> {
                if (value != null) {
                    connection.setRequestProperty(key, value);
                }
            });
        }
        return connection;
    }

    /**
     * A nuvem responde ao ping.
     */
    public static boolean isConnected() {
        try {
            HttpURLConnection connection = openConnection(AppConfig.pingEndPoint, "", "GET", getDefaultHeaders(),
                    AppConfig.pingTimeout, AppConfig.pingTimeout);
            int status = connection.getResponseCode();
            connection.disconnect();
            return status == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            logger.warn("Sem conexão com a nuvem: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Envia à nuvem uma mensagem para os aplicativos (modo assíncrono do MessageDispatchThread).
     */
    public static void send(String json) throws IOException {
        HttpURLConnection connection = openConnection("push-notification", "POST");
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(json.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        String response = readResponse(connection);
        if (status >= 300) {
            throw new IOException("push-notification -> " + status + ": " + response);
        }
    }

    // ---- servidor local e servidores da rede

    /**
     * Chamada ao servidor local; devolve o objeto "data" da resposta.
     */
    public static JSONObject request(String route, String method, JSONObject data) throws IOException, ApiException {
        return FormatUtils.parseOrgJsonObject(request(AppConfig.SERVER_URL, route, method, data));
    }

    /**
     * Chamada ao servidor local cuja resposta chega em partes, uma por linha (as mensagens 206 da rota):
     * cada uma vai a onChunk, que devolve false para parar. Devolve a última parte lida.
     */
    public static JSONObject request(String route, String method, JSONObject data, Filter<JSONObject, Boolean> onChunk) throws Exception {
        HttpResponse<Stream<String>> response = exchange(AppConfig.SERVER_URL, route, method, data, HttpResponse.BodyHandlers.ofLines());
        JSONObject last = null;
        try (Stream<String> lines = response.body()) {
            if (response.statusCode() >= 400) {
                throw error(response.statusCode(), lines.collect(Collectors.joining("\n")));
            }
            Iterator<String> iterator = lines.iterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (FormatUtils.isBlankText(line)) {
                    continue;
                }
                last = FormatUtils.parseOrgJsonObject(line);
                if (!Boolean.TRUE.equals(onChunk.accept(last))) {
                    break;
                }
            }
        }
        return last;
    }

    /**
     * Chamada a um servidor (host da rede, na porta AppConfig.httpPort, ou URL); devolve o corpo da resposta.
     */
    public static String request(String host, String route, String method, JSONObject data) throws IOException, ApiException {
        HttpResponse<String> response = exchange(host, route, method, data, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw error(response.statusCode(), response.body());
        }
        return response.body();
    }

    /**
     * Chamada a um servidor que deve responder com o status esperado.
     */
    public static JSONObject request(String host, String route, String method, JSONObject data, int expectedStatus) throws IOException, ApiException {
        HttpResponse<String> response = exchange(host, route, method, data, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != expectedStatus) {
            throw error(response.statusCode(), response.body());
        }
        return new JSONObject(response.body());
    }

    public static void send(String host, String route, String method, JSONObject data) throws IOException, ApiException {
        request(host, route, method, data);
    }

    private static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofMillis(AppConfig.connectTimeout))
                    .build();
        }
        return httpClient;
    }

    /**
     * Os servidores leem o JSON do corpo em qualquer método, também no GET.
     */
    private static <T> HttpResponse<T> exchange(String host, String route, String method, JSONObject data,
                                                HttpResponse.BodyHandler<T> handler) throws IOException {
        String baseUrl = host.startsWith("http://") || host.startsWith("https://")
                ? (host.endsWith("/") ? host : host + "/")
                : "http://" + host + ":" + AppConfig.httpPort + "/";
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + route))
                .timeout(Duration.ofMillis(AppConfig.readTimeout))
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(data == null ? "" : data.toString()))
                .build();
        try {
            return getHttpClient().send(request, handler);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static ApiException error(int status, String body) {
        JSONObject json = FormatUtils.parseOrgJsonObject(body);
        String message = json == null ? body : json.optString("message", body);
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            return new NotFoundException(message);
        }
        return new ApiException(status, message, json);
    }

    // ---- leitura e escrita

    public static String readStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        try (InputStream in = inputStream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String readBody(InputStream inputStream) throws IOException {
        return readStream(inputStream);
    }

    public static String readString(InputStream inputStream) throws IOException {
        return readStream(inputStream);
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            return in.readAllBytes();
        }
    }

    /**
     * Corpo da resposta, ou o corpo do erro quando o status é de erro.
     */
    public static String readResponse(HttpURLConnection connection) throws IOException {
        try {
            return readStream(connection.getInputStream());
        } catch (IOException e) {
            return readError(connection);
        }
    }

    public static String readError(HttpURLConnection connection) throws IOException {
        return readStream(connection.getErrorStream());
    }

    /**
     * Data da resposta (cabeçalho Date), em milissegundos.
     */
    public static long readRequestDate(HttpURLConnection connection) {
        return connection.getHeaderFieldDate("Date", System.currentTimeMillis());
    }

    public static void writeLine(OutputStream outputStream, String text) throws IOException {
        outputStream.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    public static void writeLine(OutputStream outputStream) throws IOException {
        writeLine(outputStream, "");
    }

    // ---- query string

    /**
     * Query string de um JSON: ?a=1&b[c]=2&d[0]=3
     */
    public static String toQueryString(JSONObject data) {
        return data == null ? "" : "?" + appendParams(null, data).replaceFirst("&", "");
    }

    public static String toQueryString(String baseKey, JSONObject data) {
        return appendParams(baseKey, data);
    }

    /**
     * Codifica um objeto em parâmetros "&chave=valor", com as chaves aninhadas em baseKey[chave].
     */
    public static String appendParams(String baseKey, JSONObject data) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : data.keySet()) {
            stringBuilder.append(encodeValue(baseKey != null ? baseKey + "[" + key + "]" : key, data.get(key)));
        }
        return stringBuilder.toString();
    }

    /**
     * Codifica um valor: objetos e listas (chave[i]) se abrem em parâmetros.
     */
    private static String encodeValue(String key, Object value) {
        if (value instanceof JSONObject) {
            return appendParams(key, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                stringBuilder.append(encodeValue(key + "[" + i + "]", array.get(i)));
            }
            return stringBuilder.toString();
        }
        String text = JSONObject.NULL.equals(value) ? "" : value.toString();
        return "&" + URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
