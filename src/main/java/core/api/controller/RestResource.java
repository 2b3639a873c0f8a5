/*
 * Defines the four REST operations a handler may serve, each given the connection and JSON body;
 * every default returns null, and each shown handler overrides only those it serves.
 */
package core.api.controller;

import org.json.JSONObject;

import core.connection.Connection;
import core.messaging.Response;

public interface RestResource {
    default Response index(Connection connection, JSONObject data) throws Exception {
        return null;
    }

    default Response store(Connection connection, JSONObject data) throws Exception {
        return null;
    }

    default Response update(Connection connection, JSONObject data) throws Exception {
        return null;
    }

    default Response destroy(Connection connection, JSONObject data) throws Exception {
        return null;
    }
}
