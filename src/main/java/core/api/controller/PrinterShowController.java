/*
 * Looks up the product barcode record matching the given code through requireByCode and returns
 * its toJson4 form as a message response.
 */
package core.api.controller;

import core.data.mongo.ProductBarcodeDao;
import core.messaging.Response;

public class PrinterShowController extends BaseController {

    private final ProductBarcodeDao printerRepository = new ProductBarcodeDao();

    @Override
    public Response show(String barcode) throws Exception {
        return messageResponse(printerRepository.requireByCode(barcode).toJson4());
    }

}
