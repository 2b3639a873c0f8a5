/*
 * Runs the configured integration's sync and pushes each state's string to the client as it
 * arrives. The value returned by waitFor becomes the JSON response. With no integration it returns
 * without a response.
 */
package core.api.controller;

import core.integration3.IntegrationBase;
import core.integration3.IntegrationFactory;
import core.integration3.IntegrationSyncThread;

public class SyncStatusController extends BaseController
{
    @Override
    public void store() throws Exception
    {
        IntegrationBase integration = new IntegrationFactory().getIntegration();
        
        if (integration == null)
            return;
        
        IntegrationSyncThread thread = new IntegrationSyncThread(integration);
        
        jsonResponse(thread.waitFor(state -> pushMessage(state.toString())));
    }
}
