/*
 * Handles Voucher records stored through StockSupplyItemDao. index paginates. store upserts the
 * voucher under a renewed identity, starts a label thread on the client socket and answers with
 * the voucher JSON. destroy soft-deletes by stamping deletedAt and upserting. update and show only
 * render the voucher they receive.
 */
package core.api.controller;

import app.system.FormatUtils;
import core.annotations.MethodHandler;
import core.sync.runner.ThrowingTask;
import core.async.SupplementLabelThread;
import core.model.JsonModel;
import core.kds.model.StockSupplyItemFilter;
import core.model.stock.Voucher;
import core.data.mongo.StockSupplyItemDao;
import core.messaging.Response;

public class SyncController extends ResourceController<Voucher, StockSupplyItemDao>
{
    @Override
    @MethodHandler(processor = StockSupplyItemFilter.class)
    public Response index() throws Exception
    {
        return toResponse(paginate());
    }
    
    public Response renderRecord(Voucher voucher) throws Exception
    {
        return toResponse(voucher);
    }
    
    @Override
    @MethodHandler(processor = Voucher.class)
    public void store() throws Exception
    {
        Voucher voucher = (Voucher) request();

        // The identity is renewed before the upsert, and ThrowingTask.run executes the lambda.
        ThrowingTask.run(() -> ((StockSupplyItemDao) repository()).upsert2(voucher.renewIdentity()));
        
        // The label thread starts after the upsert and writes to this client's socket.
        new SupplementLabelThread(voucher).setSocket(client().getSocket()).start();
        
        jsonResponse(voucher.toJson4());
    }
    
    @MethodHandler(processor = Voucher.class)
    public void updateRecord(Voucher voucher) throws Exception
    {
        // Renders the voucher as the response. There is no repository write on this path.
        toResponse(voucher);
    }
    
    public void cancelRecord(Voucher voucher) throws Exception
    {
        // A soft delete: deletedAt is set, timestamps are stamped, and the record is upserted
        // rather than removed.
        voucher.setDeletedAt(FormatUtils.nowDateTimeMillis());
        
        ((StockSupplyItemDao) repository()).upsert2(voucher.stampTimestamps());
        
        toResponse(voucher);
    }
    
    @Override
    public void destroy(Voucher jsonModel) throws Exception
    {
        cancelRecord((Voucher) jsonModel);
    }
    
    @Override
    @MethodHandler(processor = Voucher.class)
    public void update(Voucher jsonModel) throws Exception
    {
        updateRecord((Voucher) jsonModel);
    }
    
    @Override
    public Response show(Voucher jsonModel) throws Exception
    {
        return renderRecord((Voucher) jsonModel);
    }
}
