/*
 * Records and lists pick-change attributes against a point of sale's open status. index turns the
 * request into a PosStatusFilter and returns the matching attributes; store validates a posted
 * attribute, checks that the POS and its user have an open status and that the key is new, then
 * persists it, hands it to a sync job, starts printing and notifies the connection.
 */
package core.api.controller;

import core.jobs.api.PickChangeStoreJob;
import core.data.mongo.PointOfSaleRepository;
import core.data.model.pos.Attribute;
import core.data.model.pos.PosStatus;
import core.kds.model.PosStatusFilter;
import core.connection.Connection;
import core.messaging.Response;
import core.queue.JobSubmitter;
import core.async.PrinterJobThread;
import app.system.MessageSender;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PickChangeController implements RestResource {

    private PointOfSaleRepository posRepository = new PointOfSaleRepository();

    @Override
    public Response index(Connection conn, JSONObject request) throws Exception {
        PosStatusFilter pickChangeFilter = new PosStatusFilter();
        try {
            // Parse errors and filters failing isValid both answer 400, but with different
            // messages, so clients can tell malformed content from a bad filter.
            pickChangeFilter = pickChangeFilter.fromJson(request.toString());
            if (!pickChangeFilter.isValid()) {
                return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "invalid pick-change filter");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "broken content");
        }
        
        // Each attribute's pretty JSON is reparsed so the list holds JSONObjects, which org.json
        // serialises as an array under 'data'.
        List attributes = new ArrayList<>();
        
        for (Attribute attribute : posRepository.listPickChanges(pickChangeFilter.getPosStatusId())) {
            attributes.add(new JSONObject(attribute.toPrettyJson()));
        }
        
        JSONObject response = new JSONObject().put(
            "data",
            attributes
        );
        return new Response(HttpURLConnection.HTTP_OK, response);
    }

    @Override
    public Response store(Connection conn, JSONObject request) throws Exception {
        Attribute attribute = new Attribute();
        try {
            attribute = (Attribute) attribute.fromJson(request.toString());
            if (!attribute.isValid()) {
                return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "invalid pick-change");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "broken content");
        }
        
        // The checks run from broadest to most specific: POS closed (401), user without an open
        // status on that POS (401), key already recorded (409), then a missing status (400);
        // nothing is written until all of them pass.
        if (!posRepository.hasOpenPosStatus(attribute.getPosId())) {
            return new Response(HttpURLConnection.HTTP_UNAUTHORIZED, "Esse PDV já está fechado.");
        }
        
        if (!posRepository.hasOpenPosStatusForUser(attribute.getPosId(), attribute.getUserId())) {
            return new Response(HttpURLConnection.HTTP_UNAUTHORIZED, "Usuário inválido.");
        }
        
        if (posRepository.findPickChange(attribute.getKey()) != null) {
            return new Response(HttpURLConnection.HTTP_CONFLICT, "Tentativa de duplicação. Confira seu histórico.");
        }
        
        PosStatus posStatus = posRepository.findPosStatus(attribute.getPosId());
        if (posStatus == null) {
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "pos status not found");
        }
        // Local persistence comes first; the sync job, the print thread on the caller's socket and
        // the status update follow, and an exception from any of them leaves store after the
        // record is already saved.
        posRepository.addPickChange(posStatus, attribute.stamp());
        new JobSubmitter(
            new PickChangeStoreJob(attribute.getKey(), attribute.toJson()),
            "pos"
        );
        new PrinterJobThread(attribute).setSocket(conn.getSocket()).start();
        MessageSender.sendPosStatusUpdate(conn.getId());
        
        JSONObject response = new JSONObject().put(
            "data",
            new JSONObject(attribute.toPrettyJson())
        );
        return new Response(HttpURLConnection.HTTP_CREATED, response);
    }
}
