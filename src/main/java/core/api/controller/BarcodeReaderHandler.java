/*
 * Controls the shared BarcodeReader singleton for the calling client: index starts it and reports
 * its device, update stores new configs and restarts it, and destroy clears the configs, closes it
 * and restarts it. The client's window handle is set before every start call.
 */
package core.api.controller;

import core.barcodeReader.BarcodeReader;

import org.json.JSONObject;

import core.messaging.Response;

public class BarcodeReaderHandler
        extends BaseController {
    @Override
    public Response index() throws Exception {
        BarcodeReader.setHwnd(this.client().getHwnd());
        BarcodeReader.getInstance().start(false);
        String device = BarcodeReader.getInstance().getDevice();
        return this.jsonResponse(new JSONObject().put("device", device));
    }

    @Override
    public void update(String data) throws Exception {
        // Saved before start(true), so the restart runs after the new configs are stored.
        BarcodeReader.getInstance().saveConfigs(data);
        BarcodeReader.setHwnd(this.client().getHwnd());
        BarcodeReader.getInstance().start(true);
    }

    @Override
    public void destroy(String data) throws Exception {
        BarcodeReader.getInstance().saveConfigs(null);
        BarcodeReader.getInstance().close();
        BarcodeReader.setHwnd(this.client().getHwnd());
        BarcodeReader.getInstance().start(true);
    }
}
