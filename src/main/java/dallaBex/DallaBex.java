/*
 * Wraps one barcode-scanner device chosen by brand name: the constructor resolves the brand and
 * builds its Device, and start and stop are passed straight to that device.
 */
package dallaBex;

public class DallaBex {

    private final Device device;
    private final ScannerBrand brand;

    public DallaBex(String brandName) {
        // fromName ignores case and gives null for an unknown or null name; the switch in
        // createDevice then throws NullPointerException, so no object is built.
        this.brand = ScannerBrand.fromName(brandName);
        this.device = ScannerBrand.createDevice(brand);
    }

    public ScannerBrand getBrand() {
        return brand;
    }

    public String getBrandName() {
        return brand != null ? brand.name() : null;
    }

    public void start(Device.ProductLookup lookup) throws Exception {
        device.start(lookup);
    }

    public void stop() throws Exception {
        device.stop();
    }

}
