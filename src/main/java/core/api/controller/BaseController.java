/*
 * Holds the per-request state that controllers build on. init stores the connection, raw JSON,
 * HTTP method and headers, and turns the raw JSON into a validated request model from the injected
 * model class. Subclasses override the index, show, store, update and destroy verbs. They answer
 * through helpers that record the reply, so getResponse can hand it back after the handler
 * returns, and getResponse supplies a default reply for handlers that record nothing. pushMessage
 * and pushJson send interim 206 replies straight over the connection, and dispatch queues a
 * background job built from a model.
 */
package core.api.controller;

import app.system.FormatUtils;
import app.system.JsonUtils;
import core.config.model.Terminal;
import core.connection.Connection;
import core.data.mongo.AppSessionDao;
import core.enums.HttpMethod;
import core.jobs.BaseJob;
import core.kds.model.Filter;
import core.kds.model.PageRequest;
import core.messaging.Response;
import core.model.JsonModel;
import core.queue.JobSubmitter;
import exceptions.ApiException;
import exceptions.NotImplementedException;
import exceptions.TableNotFoundException;
import exceptions.ValidationException2;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

public abstract class BaseController {

    private Class<?> injectionClass;
    private Connection client;
    private JSONObject data;
    private JsonModel<?> request;
    private Response response;
    private HttpMethod method;
    private Terminal presenter;
    private JSONObject headers;

    /**
     * init must run before request() or data() are used. The model class needs a public
     * no-argument constructor, and any failure to build it is reported as TableNotFoundException.
     * When data or injection is null, request stays null and nothing is validated.
     */
    public void init(Connection client, JSONObject data, Class<? extends JsonModel> injection, HttpMethod method, JSONObject headers) throws ApiException {
        this.client = client;
        this.data = data;
        this.injectionClass = injection;
        this.method = method;
        this.headers = headers;
        JsonModel<?> injectionModel = null;
        try {
            if (injection != null) {
                injectionModel = injection.getConstructor().newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new TableNotFoundException();
        }
        if (data != null && injectionModel != null) {
            // A Filter model is replaced by a PageRequest over that class, so handlers whose model
            // is a Filter get a PageRequest from request(), not the filter itself.
            if (injectionModel instanceof Filter) {
                injectionModel = new PageRequest(injection);
            }
            //throws ValidationException2
            setRequest((JsonModel<?>) injectionModel.parseOrThrow(data.toString()));
        }
    }

    public Class<?> injection() {
        return injectionClass;
    }

    public Connection client() {
        return client;
    }

    public JSONObject data() {
        return data;
    }

    protected String remoteAddress() {
        return client().getSocket().getInetAddress().getHostAddress();
    }

    /**
     * The field is assigned before validate runs, so when ValidationException2 is thrown the
     * controller still holds the invalid model.
     */
    public void setRequest(JsonModel<?> request) throws ValidationException2 {
        this.request = request;
        if (!FormatUtils.isNull(this.request)) {
            //throws ValidationException2
            this.request.validate();
        }
    }

    /**
     * The caller chooses T, so a wrong type shows up as a ClassCastException where the result is
     * assigned, not here.
     */
    @SuppressWarnings("unchecked")
    public <T extends JsonModel<T>> T request() {
        return (T) request;
    }

    /**
     * The default verbs all throw NotImplementedException, so only verbs a subclass overrides can
     * be served.
     */
    public Response index() throws Exception {
        throw new NotImplementedException();
    }

    public Response show(String id) throws Exception {
        throw new NotImplementedException();
    }

    public void store() throws Exception {
        throw new NotImplementedException();
    }

    public void update(String id) throws Exception {
        throw new NotImplementedException();
    }

    public void destroy(String id) throws Exception {
        throw new NotImplementedException();
    }

    public void destroy() throws Exception {
        throw new NotImplementedException();
    }

    /**
     * Every helper that records a reply ends here, and the last recorded reply is the one
     * getResponse returns.
     */
    protected Response storeResponse(Response resp) {
        response = resp;
        return response;
    }

    /**
     * The text must be a JSON object, otherwise new JSONObject throws.
     */
    protected Response storeResponse(String json) {
        return jsonResponse(json);
    }

    // return message as response
    protected Response buildResponse(int status, String messageOrObject) {
        // Text that JsonUtils.parseJsonObject turns into an object is sent as a JSON body. When it
        // yields null, the text goes out as a plain message. The reply is not recorded here, and
        // the request's headers are attached to it.
        JSONObject object = JsonUtils.parseJsonObject(messageOrObject);
        Response result = object == null ? new Response(status, messageOrObject) : new Response(status, object);
        result.setHeaders(headers);
        return result;
    }

    // return json as response
    protected Response buildJsonResponse(int status, JSONObject object) {
        Response result = new Response(status, object);
        result.setHeaders(headers);
        return result;
    }

    // generic method
    protected Response messageResponse(String message) {
        return storeResponse(buildResponse(responseStatus(), message));
    }

    // generic method
    protected Response jsonResponse(JSONObject object) {
        return storeResponse(new Response(responseStatus(), object));
    }

    protected Response jsonResponse(String json) {
        return jsonResponse(new JSONObject(json));
    }

    protected Response customResponse(int status, String message, JSONObject object) {
        return storeResponse(new Response(status, message, object));
    }

    /**
     * POST gives 201, and every other method, including a null one, gives 200.
     */
    private int responseStatus() {
        if (HttpMethod.POST.equals(method)) {
            return 201;
        } else {
            return 200;
        }
    }

    /**
     * Fallback when the handler recorded nothing: GET and SHOW must produce a body, so they fail
     * with 500. POST gets 201 and any other method gets 204, both with an empty object, for
     * example a bare update handler. The fallback is stored, so later calls return the same reply.
     */
    public Response getResponse() throws ApiException {
        if (response != null){
            return response;
        }
        if (HttpMethod.GET.equals(method) || HttpMethod.SHOW.equals(method)) {
            throw new ApiException(500, "response not defined");
        }
        response = new Response(HttpMethod.POST.equals(method) ? 201 : 204, new JSONObject());
        return response;
    }

    /**
     * Sent immediately as a 206 partial reply, and not recorded, so it does not replace the final
     * reply.
     */
    protected void pushMessage(String message) throws Exception {
        client().send(buildResponse(206, message).toEncodedString());
    }

    protected void pushJson(JSONObject object) throws Exception {
        client().send(buildJsonResponse(206, object).toEncodedString());
    }

    /**
     * Loaded at most once per controller while findCurrent returns non-null. A null result is
     * queried again on the next call.
     */
    Terminal resolvePresenter() {
        if (presenter == null) {
            presenter = new AppSessionDao().findCurrent();
        }
        return presenter;
    }

    /**
     * The job class needs a public constructor taking two Strings, which receives the model's key
     * and its toJson4 text. Any reflection or submit failure is rethrown unchecked.
     */
    @SuppressWarnings("rawtypes")
    public void dispatch(Class<?> job, JsonModel<?> model, String gatewayName) {
        try {
            Constructor constructor = job.getConstructor(String.class, String.class);
            new JobSubmitter((BaseJob) constructor.newInstance(model.getKey(), model.toJson4()), gatewayName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Jobs without a named gateway go to "pos".
     */
    public void dispatch(Class<?> job, JsonModel<?> model) {
        dispatch(job, model, "pos");
    }

}
