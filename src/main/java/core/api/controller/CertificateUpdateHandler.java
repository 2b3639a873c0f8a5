/*
 * Runs a CertificateUpdateJob on the request body; on success it starts a sync and stores no
 * response, and on failure it stores a response built from the job's code and text.
 */
package core.api.controller;

import app.sync.SyncThread;
import core.jobs.api.CertificateUpdateJob;

public class CertificateUpdateHandler
        extends BaseController {
    @Override
    public void store()
            throws Exception {
        CertificateUpdateJob json = new CertificateUpdateJob(this.data().toString());
        boolean success = json.run();
        int responseCode = json.getResponseCode();
        String response = json.getResponse();
        if (success) {
            new SyncThread().sync();
            return;
        }

        this.storeResponse(this.buildResponse(responseCode, response));
    }
}
