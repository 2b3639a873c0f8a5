/*
 * Maps a SatManufacturer, and for ELGIN also a SatModel, to a SatApi adapter. Each adapter class
 * is created on first request and kept in a static field, so every caller asking for the same kind
 * gets the same instance. Manufacturers without their own case, TANCA among them, fall through to
 * the Tanca adapter.
 */
package sat;

/**
 * An object factory to create one adapter per SatManufacturer.
 */
public class SatFactory {

    /**
     * One cache slot per adapter class, null until its getter first runs and never reset.
     */
    private static SatApi bematechApi;
    private static SatApi darumaApi;
    private static SatApi dimepApi;
    private static SatApi elginApi;
    private static SatApi elginLinkerIIApi;
    private static SatApi elginSmartApi;
    private static SatApi gertecApi;
    private static SatApi kryptusApi;
    private static SatApi swedaApi;
    private static SatApi tancaApi;
    private static SatApi uranoApi;
    private static SatApi controlIdApi;
    private static SatApi niteroApi;
    private static SatApi mfeApi;

    /**
     * A null manufacturer makes the switch throw NullPointerException; model is read only for
     * ELGIN.
     */
    static SatApi forManufacturer(SatManufacturer satManufacturer, SatModel model) {
        switch (satManufacturer) {
            case BEMATECH:
                return getBematechApi();
            case DARUMA:
                return getDarumaApi();
            case DIMEP:
                return getDimepApi();
            case ELGIN:
                // LINKERII and SMARTSAT each have their own adapter, while LINKER or a null model
                // gets ElginAdapter.
                if (SatModel.LINKERII.equals(model)) {
                    return getElginLinkerIIApi();
                }
                if (SatModel.SMARTSAT.equals(model)) {
                    return getElginSmartApi();
                }
                return getElginApi();
            // GERTEC and EPSON share one cached adapter.
            case GERTEC:
            case EPSON:
                return getGertecApi();
            case KRYPTUS:
                return getKryptusApi();
            case SWEDA:
                return getSwedaApi();
            case URANO:
                return getUranoApi();
            case CONTROLID:
                return getControlIdApi();
            case NITERE:
                return getNiteroApi();
            case MFE:
                return getMfeApi();
            // TANCA and every manufacturer without a case here, such as FEASSO, ZEBRA or GENERIC,
            // get the Tanca adapter.
            default:
                return getTancaApi();
        }
    }

    /**
     * The first call builds the adapter and later calls return that same object; each getter below
     * works the same way.
     */
    private static SatApi getBematechApi() {
        if (bematechApi == null) {
            bematechApi = new sat.manufactor.bematech.BemaSatAdapter();
        }

        return bematechApi;
    }

    private static SatApi getDarumaApi() {
        if (darumaApi == null) {
            darumaApi = new sat.manufactor.daruma.DarumaSatAdapter();
        }

        return darumaApi;
    }

    private static SatApi getDimepApi() {
        if (dimepApi == null) {
            dimepApi = new sat.manufactor.dimep.DimepSatAdapter();
        }

        return dimepApi;
    }

    private static SatApi getElginApi() {
        if (elginApi == null) {
            elginApi = new sat.manufactor.elgin.ElginAdapter();
        }

        return elginApi;
    }

    private static SatApi getElginLinkerIIApi() {
        if (elginLinkerIIApi == null) {
            elginLinkerIIApi = new sat.manufactor.elginLinkerII.ElginLinkerIIAdapter();
        }

        return elginLinkerIIApi;
    }

    private static SatApi getElginSmartApi() {
        if (elginSmartApi == null) {
            elginSmartApi = new sat.manufactor.elginSmart.ElginSmartAdapter();
        }

        return elginSmartApi;
    }

    private static SatApi getGertecApi() {
        if (gertecApi == null) {
            gertecApi = new sat.manufactor.gertec.GertecAdapter();
        }

        return gertecApi;
    }

    private static SatApi getKryptusApi() {
        if (kryptusApi == null) {
            kryptusApi = new sat.manufactor.kryptus.KryptusSatAdapter();
        }

        return kryptusApi;
    }

    private static SatApi getSwedaApi() {
        if (swedaApi == null) {
            swedaApi = new sat.manufactor.sweda.SwedaSatAdapter();
        }
        return swedaApi;
    }

    private static SatApi getTancaApi() {
        if (tancaApi == null) {
            tancaApi = new sat.manufactor.tanca.TancaSatAdapter();
        }

        return tancaApi;
    }

    private static SatApi getUranoApi() {
        if (uranoApi == null) {
            uranoApi = new sat.manufactor.urano.UranoSatAdapter();
        }

        return uranoApi;
    }

    private static SatApi getControlIdApi() {
        if (controlIdApi == null) {
            controlIdApi = new sat.manufactor.controlid.SatiDAdapter();
        }

        return controlIdApi;
    }

    private static SatApi getNiteroApi() {
        if (niteroApi == null) {
            niteroApi = new sat.manufactor.nitere.NiteriSatAdapter();
        }

        return niteroApi;
    }

    private static SatApi getMfeApi() {
        if (mfeApi == null) {
            mfeApi = new sat.manufactor.mfe.MfeSatAdapter();
        }

        return mfeApi;
    }

}
