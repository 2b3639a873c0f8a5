/*
 * Runs one tap synchronization in the background and lets callers follow its progress. All status
 * fields are static, so one sync runs at a time across instances: a thread starts only when
 * tryStart finds none running, and a second instance only observes the first. run steps through
 * CUSTOMERS and GENERAL_SETTINGS, storing the sync count and postpaid limit in result, while
 * waitFor polls those shared fields and reports each step change.
 */
package core.integration3;

import app.sync.SyncStep;
import core.data.mongo.AppSessionDao;
import functional.Callback;
import app.system.FormatUtils;

import java.util.Date;

import org.json.JSONObject;

public class IntegrationSyncThread extends Thread{
    private static boolean running;
    private static SyncStep step;
    private static String errorMessage;
    private static JSONObject result;
    private IntegrationBase<?, ?> integration;

    public IntegrationSyncThread(IntegrationBase<?, ?> integration){
        this.integration=integration;
        // running is set here on the caller's thread, so a waitFor right after construction cannot
        // return before run begins.
        if(!tryStart()){
            this.start();
        }
    }

    private synchronized static boolean tryStart() {
        boolean isRunning=running;
        if(!isRunning){
            running=true;
            errorMessage=null;
            result=new JSONObject();
            setStep(SyncStep.START);
        }
        return isRunning;
    }

    private static SyncStep getStep() {
        return step;
    }

    private static void setStep(SyncStep step) {
        IntegrationSyncThread.step = step;
    }

    @Override
    public void run() {
        try{
            String reference=new AppSessionDao().findCurrent().getLastUpdateTap();
            // The new reference is taken before syncing and stored only after both steps succeed,
            // so after a failure the next run reuses the old reference.
            String remoteReference = String.valueOf(new Date(System.currentTimeMillis()).getTime());
            setStep(SyncStep.CUSTOMERS);
            result.put("customers_sync", integration.syncStatus(reference));
            setStep(SyncStep.GENERAL_SETTINGS);
            result.put("limit_postpaid", integration.getPostpaidLimit());
            new AppSessionDao().updateLastTap(remoteReference);
        }catch (IntegrationException e){
            errorMessage=e.getMessage();
        }catch (Exception e){
            e.printStackTrace();
            errorMessage="Erro na sincorniza\u00e7\u00e3o.";
        }
        running=false;
    }

    public JSONObject waitFor(Callback<SyncStep> listener) throws Exception {
        SyncStep oldStep=null;
        while (running && errorMessage==null){
            if(!getStep().equals(oldStep)){
                oldStep=getStep();
                listener.accept(oldStep);
            }
            FormatUtils.sleepMillis(10);
        }
        if(errorMessage!=null){
            throw new IntegrationException(errorMessage);
        }
        return result;
    }
}
