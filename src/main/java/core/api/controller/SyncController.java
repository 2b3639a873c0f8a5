package core.api.controller;

import app.system.FormatUtils;
import core.annotations.MethodHandler;
import core.sync.runner.ThrowingTask;
import core.async.SupplementLabelThread;
import core.model.JsonModel;
import core.data.model.kds.SyncProcessor;
import core.model.stock.Voucher;
import core.data.mongo.StockSupplyItemDao;
import core.messaging.Response;

public class SyncController extends ResourceController
{
    @Override
    @MethodHandler(processor = SyncProcessor.class)
    public Response index() throws Exception
    {
        return toResponse(paginate());
    }
    
    public Response renderRecord(Voucher voucher) throws Exception
    {
        return modelResponse(voucher);
    }
    
    @Override
    @MethodHandler(processor = Voucher.class)
    public void store() throws Exception
    {
        Voucher voucher = (Voucher) request();

        ThrowingTask.run(() -> ((StockSupplyItemDao) correspondentPage()).purgeByIdentity(voucher.renewIdentity()));
        
        new SupplementLabelThread(voucher).setSocket(client().getSocket()).start();
        
        jsonResponse(voucher.toJson4());
    }
    
    @MethodHandler(processor = Voucher.class)
    public void updateRecord(Voucher voucher) throws Exception
    {
        modelResponse(voucher);
    }
    
    public void cancelRecord(Voucher voucher) throws Exception
    {
        voucher.setDeletedAt(FormatUtils.nowDateTimeMillis());
        
        ((StockSupplyItemDao) correspondentPage()).purgeByIdentity(voucher.stampTimestamps());
        
        modelResponse(voucher);
    }
    
    @Override
    public void destroy(JsonModel jsonModel) throws Exception
    {
        cancelRecord((Voucher) jsonModel);
    }
    
    @Override
    @MethodHandler(processor = Voucher.class)
    public void update(JsonModel jsonModel) throws Exception
    {
        updateRecord((Voucher) jsonModel);
    }
    
    @Override
    public Response show(JsonModel jsonModel) throws Exception
    {
        return renderRecord((Voucher) jsonModel);
    }
}
