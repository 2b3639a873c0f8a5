/*
 * Catalogues specific printer models with their USB vendor and product ids, column count, encoding
 * byte and command set. Each constant builds a PrinterDevice in its constructor, preset for USB
 * communication. findByIds returns that prebuilt config for a matching id pair, and parse looks a
 * model up by exact constant name.
 */
package br.com.mibezo.core.enums;

import br.com.mibezo.core.PrinterDevice;

public enum PrinterModel {


    BKC310("BKC310", Manufacturer.SNBC, Manufacturer.SNBC.getVendorId(), Manufacturer.SNBC.getVendorId(), 1, (byte) 1, CommandSet.ESCPOS),


    TMT20("TMT20", Manufacturer.EPSON, Manufacturer.EPSON.getVendorId(), (short) 3587, 1, (byte) 1, CommandSet.ESCPOS),

    MP4200("MP-4200 TH", Manufacturer.BEMATECH, Manufacturer.BEMATECH.getVendorId(), (short) 3, 1, (byte) 3, CommandSet.ESCBEMA),
    MP100S("MP-4000 TH", Manufacturer.BEMATECH, Manufacturer.BEMATECH.getVendorId(), (short) 5, 1, (byte) 1, CommandSet.ESCBEMA),

    I9("I9", Manufacturer.ELGIN, Manufacturer.ELGIN.getVendorId(), (short) 28680, 1, (byte) 2, CommandSet.ESCPOS),

    /**
     * DR700 uses its own vendor and product ids instead of DARUMA's vendor id.
     */
    DR700("DR700", Manufacturer.DARUMA, (short) 0x0403, (short) 0x6001, 1, (byte) 1, CommandSet.ESCPOS),
    /**
     * DR800 and DR800L share the same id pair, so findByIds, which stops at the first match in
     * declaration order, returns DR800's config for that pair.
     */
    DR800("DR800", Manufacturer.DARUMA, Manufacturer.DARUMA.getVendorId(), (short) 5, 1, (byte) 1, CommandSet.ESCPOS),
    DR800L("DR800L", Manufacturer.DARUMA, Manufacturer.DARUMA.getVendorId(), (short) 5, 1, (byte) 1, CommandSet.ESCPOS);


    private final String modelName;
    private final short usbVendorId;
    private final short usbProductId;
    private final int columns;
    private final byte encoding;
    private final Manufacturer manufacturer;

    /**
     * Built once per constant; getConfig hands the same instance to every caller, so a change made
     * through one reference is seen by all later lookups.
     */
    private final PrinterDevice config;

    public PrinterDevice getConfig() {
        return config;
    }

    PrinterModel(
            final String modelName,
            final Manufacturer manufacturer,
            final short usbVendorId,
            final short usbProductId,
            final int columns,
            final byte encoding,
            final CommandSet commandSet) {
        this.modelName = modelName;
        this.usbVendorId = usbVendorId;
        this.usbProductId = usbProductId;
        this.columns = columns;
        this.encoding = encoding;
        this.manufacturer = manufacturer;
        this.config = new PrinterDevice();
        this.config.setManufacturer(manufacturer.name());
        // The name is read back through getManufacturer, so setManufacturer must run first.
        this.config.setName(this.config.getManufacturer() + " " + modelName);
        // Every model is preset to port "USB" and USB communication, and the command set is kept
        // as its constant name.
        this.config.setPort("USB");
        this.config.setCommunicationType(CommunicationType.USB.name());
        this.config.setModel(modelName);
        this.config.setCommandSet(commandSet.name());
    }

    public short getUsbVendorId() {
        return usbVendorId;
    }

    public short getUsbProductId() {
        return usbProductId;
    }

    public int getColumns() {
        return columns;
    }

    public byte getEncoding() {
        return encoding;
    }

    public Manufacturer getManufacturer() {
        return manufacturer;
    }

    public String getModelName() {
        return modelName;
    }

    public static PrinterDevice findByIds(final short usbVendorId, final short usbProductId) {
        for (final PrinterModel model : PrinterModel.values()) {
            // The first model in declaration order whose two ids both match wins; no match returns
            // null.
            if (model.getUsbVendorId() == usbVendorId && model.getUsbProductId() == usbProductId) {
                return model.getConfig();
            }
        }
        return null;
    }

    public static PrinterModel parse(final String name) {
        try {
            return PrinterModel.valueOf(name);
        } catch (Exception e) {
            // This parse logs the stack trace and returns null instead of throwing, so callers
            // must check for null.
            e.printStackTrace();
            return null;
        }
    }

}
