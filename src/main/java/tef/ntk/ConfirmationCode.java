/*
 * Lists the confirmation and reversal modes passed to PW_iConfirmation, each carrying the integer
 * the native call receives through getCode.
 */
package tef.ntk;

public enum ConfirmationCode {

    PWCNF_CNF_AUTO(289),
    PWCNF_CNF_MANU_AUT(12833),
    PWCNF_REV_MANU_AUT(12849),
    PWCNF_REV_PRN_AUT(78129),
    PWCNF_REV_DISP_AUT(143665),
    PWCNF_REV_COMM_AUT(209201),
    PWCNF_REV_ABORT(274737),
    PWCNF_REV_OTHER_AUT(471345),
    PWCNF_REV_PWR_AUT(536881),
    PWCNF_REV_FISC_AUT(602417);

    /**
     * The numeric value handed to the library; it is fixed per constant and never changes.
     */
    private int code;

    ConfirmationCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
