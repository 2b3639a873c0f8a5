/*
 * Starts a full sync. When the request sets sync_partial, it also pushes each sync state to the
 * client as JSON.
 */
package core.api.controller;

import app.system.FormatUtils;
import app.sync.SyncThread;

import org.json.JSONObject;

public class SyncPartialController extends BaseController
{
    @Override
    public void store() throws Exception
    {
        // The sync starts before the flag is read, so it runs in either case. Without sync_partial
        // the method returns and pushes nothing.
        SyncThread thread = new SyncThread().sync();
        
        if (!data().optBoolean("sync_partial"))
            return;

        thread.watchState(state ->
        {
            // The text is the status followed by either "..." or the page count. For example,
            // status S on page 2 of 5 gives "S (2/5)", and a null page gives "S...".
            String text = state.getStatus() +
                          (FormatUtils.isNull((Object) state.getPage()) ? "..." : " (" + state.getPage() + "/" + state.getLastPage() + ")");

            JSONObject json = new JSONObject();
            json.put("message",   state.name());
            json.put("status",    state.getStatus());
            json.put("text",      text);
            json.put("page",      state.getPage());
            json.put("to",        state.getTo());
            json.put("per_page",  state.getPerPage());
            json.put("last_page", state.getLastPage());
            json.put("total",     state.getTotal());
        
            pushJson(json);
        });
    }
}
