/*
 * Describes one HTTP route: its name and group, the controller class that handles it, the allowed
 * methods, the middleware names, and whether requests are logged. All fields are set once in the
 * constructor and exposed only through getters.
 */
package core.model2;

import com.google.gson.annotations.SerializedName;

import core.enums.HttpMethod;

import java.util.Arrays;
import java.util.List;

public class Route {

    @SerializedName("name")
    private String name;
    @SerializedName("group")
    private String group;
    @SerializedName("controller")
    private Class<?> controller;
    @SerializedName("methods")
    private List<HttpMethod> methods;
    @SerializedName("middlewares")
    private List<String> middlewares;
    @SerializedName("logRequest")
    private boolean logRequest;

    public Route(String name, String group, Class<?> controller, HttpMethod[] methods, String[] middleware, boolean logRequest) {
        this.name = name;
        this.group = group;
        this.controller = controller;
        this.logRequest = logRequest;
        // Arrays.asList wraps the given arrays as fixed-size lists. The lists from getMethods and
        // getMiddlewares therefore reject add and remove, and they reflect later writes to the
        // caller's arrays. A null array makes the constructor throw.
        this.methods = Arrays.asList(methods);
        this.middlewares = Arrays.asList(middleware);
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public Class<?> getController() {
        return controller;
    }

    public List<HttpMethod> getMethods() {
        return methods;
    }

    public List<String> getMiddlewares() {
        return middlewares;
    }

    public boolean isLogRequest() {
        return logRequest;
    }

}
