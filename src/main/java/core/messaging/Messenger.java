package core.messaging;

import app.system.FormatUtils;
import config.RouteRegistry;
import core.annotations.MethodHandler;
import core.api.controller.BaseController;
import core.api.controller.RestResource;
import core.connection.Connection;
import core.enums.HttpMethod;
import core.model2.Route;
import core.service.config.TefLock;
import core.service.config.Validator;
import core.service2.ClassRegistry;
import exceptions.ApiException;
import exceptions.NotFoundException;
import exceptions.NotImplementedException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles one request of a connection on the connection's own thread: decodes the envelope
 * {type, action, header, data}, finds its route, runs the route's checks and its controller,
 * and sends the reply back through the connection.
 */
public class Messenger {

    private static final Logger LOG = LoggerFactory.getLogger("messenger");

    private final Connection connection;

    public Messenger(Connection connection) {
        this.connection = connection;
    }

    public Messenger(Connection connection, String raw) {
        this(connection);
        connection.resetActivity();
        Response response;
        try {
            response = handle(decode(raw));
        } catch (ApiException e) {
            response = e.getResponse();
        } catch (Exception | LinkageError e) {
            LOG.error(e.getMessage(), e);
            response = new Response(500, FormatUtils.isEmptyText(e.getMessage()) ? "Erro interno." : e.getMessage());
        }
        try {
            connection.send(response.toEncodedString());
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * The data of a follow-up packet read on a connection that is waiting for an answer (TEF prompts).
     */
    public JSONObject parseRequest(String raw) {
        if (FormatUtils.isEmptyText(raw)) {
            return null;
        }
        return decode(raw).optJSONObject("data", new JSONObject());
    }

    private JSONObject decode(String raw) {
        return new JSONObject(new TokenSigner().decodePackage(raw));
    }

    private Response handle(JSONObject envelope) throws Exception {
        String type = envelope.optString("type").replaceAll("^/+|/+$", "");
        HttpMethod method;
        try {
            method = HttpMethod.valueOf(envelope.optString("action").toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new ApiException(405, "Método não permitido.");
        }
        JSONObject header = envelope.optJSONObject("header", new JSONObject());
        JSONObject data = envelope.optJSONObject("data", new JSONObject());

        String name = type;
        String id = null;
        Route route = findRoute(name);
        if (route == null && name.contains("/")) {
            id = name.substring(name.lastIndexOf('/') + 1);
            name = name.substring(0, name.lastIndexOf('/'));
            route = findRoute(name);
        }
        if (route == null) {
            throw new NotFoundException("Rota não encontrada: " + type);
        }
        if (!route.getMethods().contains(method)) {
            throw new ApiException(405, "Método não permitido.");
        }

        List<Class<?>> checks = new ArrayList<>();
        if (route.getGroup() != null) {
            checks.addAll(ClassRegistry.getGroupsByName().getOrDefault(route.getGroup(), new ArrayList<>()));
        }
        for (String middleware : route.getMiddlewares()) {
            checks.add(ClassRegistry.getClassesByName().get(middleware));
        }
        boolean tefLocked = false;
        try {
            for (Class<?> check : checks) {
                Validator<?> validator = (Validator<?>) check.getConstructor().newInstance();
                if (!validator.validate(data, header, connection)) {
                    return validator.failure();
                }
                tefLocked |= validator instanceof TefLock;
            }
            if (route.isLogRequest()) {
                LOG.info("{} {} {}", method, type, data);
            }
            return dispatch(route.getController(), method, id, data, header);
        } finally {
            if (tefLocked) {
                TefLock.release(connection);
            }
        }
    }

    // The map is keyed by the route's name; a group prefix such as "private/" may come before it
    private Route findRoute(String name) {
        Route route = RouteRegistry.getRoutes().get(name);
        if (route == null && name.contains("/")) {
            route = RouteRegistry.getRoutes().get(name.substring(name.indexOf('/') + 1));
            if (route != null && !name.startsWith(route.getGroup() + "/")) {
                route = null;
            }
        }
        return route;
    }

    private Response dispatch(Class<?> type, HttpMethod method, String id, JSONObject data, JSONObject header) throws Exception {
        Object controller = type.getConstructor().newInstance();
        if (controller instanceof RestResource) {
            RestResource resource = (RestResource) controller;
            switch (method) {
                case GET:
                    return resource.index(connection, data);
                case POST:
                    return resource.store(connection, data);
                case PUT:
                    return resource.update(connection, data);
                case DELETE:
                    return resource.destroy(connection, data);
                default:
                    throw new NotImplementedException();
            }
        }

        BaseController base = (BaseController) controller;
        if (id == null && !data.optString("id").isEmpty()) {
            id = data.optString("id");
        }
        MethodHandler handler = findHandler(type, handlerName(method));
        base.init(connection, data, handler == null ? null : handler.processor(), method, header);
        Response result = null;
        switch (method) {
            case GET:
                result = base.index();
                break;
            case SHOW:
                result = base.show(id);
                break;
            case POST:
                base.store();
                break;
            case PUT:
                base.update(id);
                break;
            case DELETE:
                if (id == null) {
                    base.destroy();
                } else {
                    base.destroy(id);
                }
                break;
        }
        return result != null ? result : base.getResponse();
    }

    private static String handlerName(HttpMethod method) {
        switch (method) {
            case GET:
                return "index";
            case SHOW:
                return "show";
            case POST:
                return "store";
            case PUT:
                return "update";
            default:
                return "destroy";
        }
    }

    // Subclasses annotate overloads (e.g. update(JsonModel)), so the handler is looked up by name
    private static MethodHandler findHandler(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.isAnnotationPresent(MethodHandler.class)) {
                    return m.getAnnotation(MethodHandler.class);
                }
            }
        }
        return null;
    }
}
