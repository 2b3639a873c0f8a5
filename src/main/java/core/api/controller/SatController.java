/*
 * Manages SAT device configurations. index paginates the repository. store builds the device with
 * SatStoreJob and saves it locally only when the job succeeds. update goes through dispatchStore,
 * which dispatches the same job class instead of saving directly.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.model.JsonModel;
import core.kds.model.SatConfigFilter;
import core.request.TerminalDevice;
import core.data.mongo.SatConfigRepository;
import core.jobs.api.SatStoreJob;
import core.messaging.Response;
import exceptions.ValidationException;

public class SatController extends ResourceController<TerminalDevice, SatConfigRepository>
{
    @Override
    @MethodHandler(processor = SatConfigFilter.class)
    public Response index() throws Exception
    {
        return toResponse(paginate());
    }
    
    @Override
    @MethodHandler(processor = TerminalDevice.class)
    public void store() throws Exception
    {
        TerminalDevice terminalDevice = (TerminalDevice) request();
        // initCreated runs before the job is built, so the job receives the device key and data as
        // initialised.
        terminalDevice.initCreated();
        
        SatStoreJob job = new SatStoreJob(terminalDevice.getKey(), terminalDevice);
        
        // A failed run throws before the local save, so nothing is stored.
        if (!job.run())
            throw new ValidationException("Houve um erro ao cadastrar SAT");
        
        ((SatConfigRepository) repository()).save(terminalDevice);
        // The response is the job's SAT document, not the saved device.
        toResponse(job.getSatDocument());
    }
    
    @MethodHandler (processor = TerminalDevice.class)
    public void dispatchStore(TerminalDevice terminalDevice) throws Exception 
    {
        // dispatch receives the job class and the device rather than a built job.
        dispatch(SatStoreJob.class, terminalDevice);
    }
    
    @Override
    @MethodHandler(processor = TerminalDevice.class)
    public void update(TerminalDevice jsonModel) throws Exception
    {
        dispatchStore((TerminalDevice) jsonModel);
    }
}
