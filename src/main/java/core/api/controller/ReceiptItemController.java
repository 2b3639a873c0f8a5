/*
 * Manages network terminal records: index pages them through the filter named on it, show returns
 * a record's plain JSON, store upserts a posted terminal under a new id, and destroy upserts the
 * record marked deleted instead of removing it. Store and update each create a PriceQueryService,
 * while destroy creates one and disconnects it.
 */
package core.api.controller;

import core.model2.NetworkTerminalV2;
import core.data.mongo.DallaBexDao;
import core.kds.model.DallaBexFilter;
import core.messaging.Response;
import core.pricequery.PriceQueryService;
import core.annotations.MethodHandler;
import core.model.JsonModel;

import org.json.JSONObject;

public class ReceiptItemController extends ResourceController<NetworkTerminalV2, DallaBexDao> {

    @Override
    @MethodHandler(processor = DallaBexFilter.class)
    public Response index() throws Exception {
        return super.toResponse(paginate());
    }

    public Response respond(NetworkTerminalV2 instance) throws Exception {
        return jsonResponse(new JSONObject(instance.toJson()));
    }

    @Override
    @MethodHandler(processor = NetworkTerminalV2.class)
    public void store() throws Exception {
        // The posted terminal is given a new id through assignNewId before the upsert.
        NetworkTerminalV2 networkTerminal = (NetworkTerminalV2) request();
        ((DallaBexDao) repository()).upsert2(networkTerminal.assignNewId());
        new PriceQueryService();
    }

    @MethodHandler(processor = NetworkTerminalV2.class)
    public void updateItem(NetworkTerminalV2 instance) throws Exception {
        new PriceQueryService();
    }

    /**
     * Deletion is an upsert of the marked record, so the row stays in storage with whatever
     * markDeleted sets.
     */
    public void deleteItem(NetworkTerminalV2 instance) throws Exception {
        ((DallaBexDao) repository()).upsert2(instance.markDeleted());
        new PriceQueryService().disconnect();
    }

    /**
     * destroy, update and show only delegate, so changes to their behaviour belong in deleteItem,
     * updateItem and respond.
     */
    @Override
    public void destroy(NetworkTerminalV2 instance) throws Exception {
        deleteItem((NetworkTerminalV2) instance);
    }

    @Override
    @MethodHandler(processor = NetworkTerminalV2.class)
    public void update(NetworkTerminalV2 instance) throws Exception {
        updateItem((NetworkTerminalV2) instance);
    }

    @Override
    public Response show(NetworkTerminalV2 instance) throws Exception {
        return respond((NetworkTerminalV2) instance);
    }
}
