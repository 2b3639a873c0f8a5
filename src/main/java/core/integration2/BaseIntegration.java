package core.integration2;

import app.system.ApiClient;
import app.system.FormatUtils;
import config.AppConfig;
import core.config.model.Terminal;
import core.beerpass.net.Integration;
import core.beerpass.net.IntegrationConfig;
import core.model2.TransferRecord;
import core.data.mongo.AppSessionDao;
import core.data.mongo.LogDao;
import exceptions.ApiException;
import exceptions.ConflictException;
import exceptions.NotFoundException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for integrations that encapsulates authentication, retry logic and
 * HTTP communication with remote APIs.
 */
public abstract class BaseIntegration {

	/** Logger specific for integrations. */
	private static final Logger log = LoggerFactory.getLogger("integration");

	/** Integration properties retrieved from the authentication API. */
	private JSONObject properties;

	/** Integration definition currently in use. */
	private IntegrationProvider integration;

	/** Terminal session associated with this integration. */
	private Terminal session;

	/** Persisted settings for this integration. */
	private Integration settings;

	/**
	 * Sets the integration definition.
	 */
	public void setIntegration(IntegrationProvider integration) {
		this.integration = integration;
	}

	/**
	 * Retrieves the integration name.
	 *
	 * @return integration name
	 */
	public String getName() {
		return integration.name();
	}

	/**
	 * Retrieves the integration description.
	 *
	 * @return integration description
	 */
	public String getDescription() {
		return integration.getDescription();
	}

	/**
	 * Retrieves the list of capabilities supported by this integration.
	 *
	 * @return list of capabilities
	 */
	public List<Capability> getChildren() {
		return integration.getCapabilities();
	}

	/**
	 * Loads the current session and the persisted settings for the integration.
	 */
	protected void loadSession() {
		session = new AppSessionDao().findCurrent();
		settings = session.findPaymentSettingByName(getName());
	}

	/**
	 * Retrieves the terminal session.
	 *
	 * @return session
	 */
	public Terminal getSession() {
		return session;
	}

	/**
	 * Retrieves configured integration settings.
	 *
	 * @return settings instance
	 */
	protected IntegrationConfig getSettings() {
		// With no persisted settings this returns a fresh default config rather than null.
		return FormatUtils.isNull(settings) ? new IntegrationConfig() : settings.getConfigs();
	}

	/**
	 * Retrieves the integration properties.
	 *
	 * @return properties JSON object
	 */
	public JSONObject getProperties() {
		return properties;
	}

	/**
	 * Sets the integration properties.
	 *
	 * @param properties properties JSON object
	 */
	public void setProperties(JSONObject properties) {
		this.properties = properties;
	}

	/**
	 * Builds a complete endpoint path for the current integration.
	 *
	 * @param path relative path
	 * @return full endpoint path
	 */
	public String endpoint(String path) {
		// The result is relative; for path "orders" it gives "api/<slugified name>/orders", and
		// execute joins it to the base URL.
		return "api/" + FormatUtils.slugify(getName()) + "/" + path;
	}

	/**
	 * Retrieves the base API URL.
	 *
	 * @return integration base URL
	 */
	public String getBaseUrl() {
		return AppConfig.endPointIntegrations;
	}

	/**
	 * Builds the HTTP headers required for authenticated requests.
	 *
	 * @return map of headers
	 */
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<>();

		headers.put("Authorization", String.format("Bearer %s", getProperties().optString("access_token")));
		return headers;
	}

	/**
	 * Makes a request and returns the parsed JSON response.
	 *
	 * @param path   endpoint path
	 * @param method HTTP method
	 * @param data   request payload
	 * @return JSON response
	 */
	public JSONObject requestJson(String path, String method, JSONObject data) throws Exception {
		// The body parsed here may already be the unwrapped "data" object returned by execute.
		return FormatUtils.parseOrgJsonObject(requestWithRetry(path, method, data));
	}

	/**
	 * Makes a request to a route of this integration on the gateway.
	 *
	 * @param route  route under the integration's endpoint
	 * @param method HTTP method
	 * @param data   request payload
	 * @return JSON response
	 */
	public JSONObject invoke(String route, String method, JSONObject data) throws Exception {
		return requestJson(endpoint(route), method, data);
	}

	/**
	 * Clears the integration properties.
	 */
	void clearProperties() {
		properties = null;
	}

	/**
	 * Checks whether authentication is required.
	 *
	 * @return {@code true} when missing or invalid properties
	 */
	protected boolean isAuthenticated() {
		// True means authentication is needed: properties are missing or hold no non-empty
		// access_token.
		return FormatUtils.isNull(getProperties()) || FormatUtils.isEmptyText(getProperties().optString("access_token"));
	}

	/**
	 * Requests the integration keys from the internal authentication API.
	 *
	 * @return raw response
	 */
	protected String fetchToken() throws Exception {
		JSONObject credentials = new JSONObject();

		credentials.put("key", getName().toLowerCase());

		return sendRequest("integrations/auth", "POST", credentials);
	}

	/**
	 * Authenticates using the internal authentication API.
	 */
	public void authenticate() throws Exception {
		log.info("AUTH {}: {}", getName(), getDescription());

		try {
			JSONObject credentials = new JSONObject();
			credentials.put("key", getName().toLowerCase());

			// fetchToken posts the lowercased name to the internal API with default headers, not
			// the bearer token.
			JSONObject response = FormatUtils.parseOrgJsonObject(fetchToken());

			if (!FormatUtils.isNull(response)) {
				setProperties(response.optJSONObject("properties"));
			}
		} catch (Exception e) {
			// The failure is logged and swallowed so that the null check below decides the
			// outcome.
			log.error(e.getMessage(), e);
		}

		// Also throws when the response parsed but held no "properties" object.
		if (FormatUtils.isNull(properties)) {
			throw new Exception("Erro ao recuperar as chaves da integração. [" + getName() + "]");
		}
	}

	/**
	 * Executes a GET request.
	 *
	 * @param path endpoint path
	 * @return JSON response
	 */
	public JSONObject get2(String path) throws Exception {
		return requestJson(endpoint(path), "GET", null);
	}

	/**
	 * Executes a GET request with query parameters.
	 *
	 * @param path  endpoint path
	 * @param query query parameters
	 * @return JSON response
	 */
	public JSONObject getQuery(String path, JSONObject query) throws Exception {
		return requestJson(endpoint(path), "GET", query);
	}

	/**
	 * Executes a POST request.
	 *
	 * @param path endpoint path
	 * @param data payload
	 * @return JSON response
	 */
	public JSONObject post(String path, JSONObject data) throws Exception {
		return requestJson(endpoint(path), "POST", data);
	}

	/**
	 * Executes a DELETE request.
	 *
	 * @param path endpoint path
	 */
	public void delete(String path) throws Exception {
		requestJson(endpoint(path), "DELETE", null);
	}

	/**
	 * Executes an HTTP request without payload, authenticating and retrying when needed.
	 *
	 * @param path   endpoint path
	 * @param method HTTP method (GET, POST, etc)
	 * @return raw response
	 */
	public String requestString(String path, String method) throws Exception {
		return requestWithRetry(path, method, null);
	}

	/**
	 * Executes an HTTP request, authenticating when needed and retrying up to
	 * three times on failure.
	 *
	 * @param path   endpoint path
	 * @param method HTTP method (GET, POST, etc)
	 * @param data   request payload
	 * @return raw response
	 */
	public String requestWithRetry(String path, String method, JSONObject data) throws Exception {
		// Counts both failed authentications and failed requests; three in total end the loop.
		int attempts = 0;

		while (true) {
			// Authenticates whenever no usable token is held, including after an earlier pass
			// cleared the properties.
			if (isAuthenticated()) {
				authenticate();
			}

			// A token still missing after authenticating counts as a failed attempt, and clearing
			// forces a fresh authentication on the next pass.
			if (isAuthenticated()) {
				clearProperties();

				attempts++;
			}

			try {
				return execute(getBaseUrl(), path, method, data, getHeaders());
			} catch (ApiException e) {
				throw e;
			} catch (Exception e) {
				log.error(e.getMessage(), e);

				attempts++;

				// For example, one failed authentication plus two failed requests also reach the
				// limit.
				if (attempts >= 3) {
					throw new Exception("Erro ao autenticar a integração " + getDescription());
				}

				continue;
			}
		}
	}

	/**
	 * Sends an HTTP request to the internal API.
	 *
	 * @param path   endpoint path
	 * @param method HTTP method
	 * @param data   request payload
	 * @return raw response
	 */
	public String sendRequest(String path, String method, JSONObject data) throws Exception {
		return execute(AppConfig.endPoint, path, method, data, ApiClient.getDefaultHeaders());
	}

	/**
	 * Sends the configured HTTP request and returns the response body.
	 *
	 * @param baseUrl base URL of the API
	 * @param path    endpoint path
	 * @param method  HTTP method
	 * @param data    request data used for GET query building or POST/PUT/DELETE body
	 * @param headers request headers
	 * @return raw response body, or its {@code data} object when present
	 */
	public String execute(String baseUrl, String path, String method, JSONObject data, Map<String, String> headers) throws Exception {
		String requestPath = path;

		// For GET the payload becomes the query string; a null or empty payload adds nothing.
		if (!FormatUtils.isNull(data) && !data.isEmpty() && "GET".equals(method)) {
			requestPath += ApiClient.toQueryString(data);
		}

		StringBuilder rawUrlBuilder = new StringBuilder(baseUrl);

		// Ensures a slash between the base URL and the relative path.
		if (!baseUrl.endsWith("/")) {
			rawUrlBuilder.append("/");
		}

		HttpURLConnection connection = ApiClient.openConnection(rawUrlBuilder.toString(), requestPath, method, headers);

		// POST and PUT always send a body, which is empty when data is null; DELETE sends one only
		// with non-empty data; GET never does.
		if ("POST".equals(method) || "PUT".equals(method) || ("DELETE".equals(method) && !FormatUtils.isNull(data) && !FormatUtils.isEmptyText(data.toString()))) {
			OutputStream outputStream = connection.getOutputStream();
			byte[] payload = FormatUtils.isNull(data) ? new byte[0] : data.toString().getBytes(StandardCharsets.UTF_8);
			outputStream.write(payload);
			outputStream.flush();
			outputStream.close();
		}

		int status = connection.getResponseCode();
		String rawResponse = ApiClient.readResponse(connection);

		// Every response, success or error, is logged and stored before the status is checked.
		logRequest(status, rawUrlBuilder.append(requestPath).toString(), method, FormatUtils.isNull(data) ? null : data.toString(), rawResponse);

		// Only these statuses count as success; any other status leads to an exception below.
		if (Arrays.asList(200, 201, 202, 204, 206).contains(status)) {

			JSONObject jsonBody = FormatUtils.parseOrgJsonObject(rawResponse);

			if (!FormatUtils.isNull(jsonBody)) {
				// A success wrapped in a "data" object is unwrapped; anything else, including an
				// empty or non-JSON body, is returned raw.
				JSONObject dataObject = jsonBody.optJSONObject("data");

				if (!FormatUtils.isNull(dataObject)) {
					return dataObject.toString();
				}
			}

			return rawResponse;
		}

		// A 404 is reported with the requested path, not the response body.
		if (404 == status) {
			throw new NotFoundException(requestPath);
		}

		// An error body that is not JSON becomes a ConflictException carrying the raw text.
		JSONObject errorObject = FormatUtils.parseOrgJsonObject(rawResponse);

		if (FormatUtils.isNull(errorObject)) {
			throw new ConflictException(rawResponse);
		}

		// The top-level message wins; the nested message is used only when it is empty, and the
		// nested data object replaces the error details when present.
		String message = errorObject.optString("message");
		JSONObject errorData = errorObject.optJSONObject("data");

		if (!FormatUtils.isNull(errorData)) {
			errorObject = errorData;
		}

		if (FormatUtils.isEmptyText(message)) {
			message = errorObject.optString("message");
		}

		throw new ApiException(status, message, errorObject);
	}

	/**
	 * Logs the request details and stores them as a transfer record.
	 *
	 * @param status   HTTP status code
	 * @param url      full URL
	 * @param method   HTTP method
	 * @param body     request body
	 * @param response response body
	 */
	protected void logRequest(int status, String url, String method, String body, String response) {
		log.info("{} -> {}: {}", url, method, status);

		List<String> requestData = new ArrayList<>();

		requestData.add(url);
		requestData.add(method);
		requestData.add(body);

		// The record is keyed by integration name, with the URL, method and body in that order.
		TransferRecord transferRecord = new TransferRecord(getName(), requestData, String.valueOf(status), response).stamp();

		new LogDao().save(transferRecord);
	}

}
