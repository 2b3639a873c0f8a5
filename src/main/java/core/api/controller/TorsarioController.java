package core.api.controller;

import core.annotations.MethodHandler;
import core.data.mongo.TorsarioDao;
import core.kds.model.StubFilter;
import core.messaging.Response;
import core.model2.NetworkTerminal;
import core.torsario.DallaBexService;

/**
 * Cadastro dos terminais de retirada de pedidos (torsario)
 */
public class TorsarioController extends ResourceController<NetworkTerminal, TorsarioDao> {

    @Override
    @MethodHandler(processor = StubFilter.class)
    public Response index() throws Exception {
        return toResponse(paginate());
    }

    @Override
    @MethodHandler(processor = NetworkTerminal.class)
    public void store() throws Exception {
        NetworkTerminal terminal = (NetworkTerminal) request();
        repository().upsert2(terminal.assignNewId());
        new DallaBexService();
        toResponse(terminal);
    }

    @Override
    @MethodHandler(processor = NetworkTerminal.class)
    public void update(NetworkTerminal terminal) throws Exception {
        new DallaBexService();
    }

    @Override
    public void destroy(NetworkTerminal terminal) throws Exception {
        repository().upsert2(terminal.markDeleted());
        new DallaBexService().disconnect();
    }

    @Override
    public Response show(NetworkTerminal terminal) throws Exception {
        return toResponse(terminal);
    }
}
