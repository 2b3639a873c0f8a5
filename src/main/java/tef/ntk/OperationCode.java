package tef.ntk;

/**
 * Codes are sparse, so ordinal() never equals the code past PWOPER_PARAMUPD.
 */
public enum OperationCode {
  ///Null operation */
  PWOPER_NULL        ((byte)0x00),
  ///Terminal installation */
  PWOPER_INSTALL     ((byte)0x01),
  ///Parameters Update */
  PWOPER_PARAMUPD    ((byte)0x02),
  ///Last transaction reprint */
  PWOPER_REPRINT     ((byte)0x10),
  ///Truncated last day report */
  PWOPER_RPTTRUNC    ((byte)0x11),
  ///Detailed last day report */
  PWOPER_RPTDETAIL   ((byte)0x12),
  ///"Admin" intermediary operation */
  PWOPER_ADMIN       ((byte)0x20),
  ///Credit Sale */
  PWOPER_SALE        ((byte)0x21),
  ///Credit Sale Cancelation */
  PWOPER_SALEVOID    ((byte)0x22),
  ///Pre Paid Credit Sale */
  PWOPER_PREPAID     ((byte)0x23),
  ///Check Inquiry */
  PWOPER_CHECKINQ    ((byte)0x24),
  ///Return Balance Inquiry */
  PWOPER_RETBALINQ   ((byte)0x25),
  ///Credit Balance Inquiry */
  PWOPER_CRDBALINQ   ((byte)0x26),
  ///PIN Initialization */
  PWOPER_INITIALIZ   ((byte)0x27),
  ///Settlement */
  PWOPER_SETTLEMNT   ((byte)0x28),
  ///Credit Preauthorization */
  PWOPER_PREAUTH     ((byte)0x29),
  ///Credit Preauthorization Cancelation */
  PWOPER_PREAUTVOID  ((byte)0x2A),
  ///Credit Cash Withdraw */
  PWOPER_CASHWDRWL   ((byte)0x2B),
  ///Local Maintenance Operations	*/
  PWOPER_LOCALMAINT  ((byte)0x2C),
  ///Financing Parcels Inquiry */
  PWOPER_FINANCINQ   ((byte)0x2D),
  ///Address Verification */
  PWOPER_ADDRVERIF   ((byte)0x2E),
  ///Post Dated Credit Sale */
  PWOPER_SALEPRE     ((byte)0x2F),
  ///Loyalty Program Credit */
  PWOPER_LOYCREDIT   ((byte)0x30),
  ///Loyalty Program Credit Cancelation */
  PWOPER_LOYCREDVOID ((byte)0x31),
  ///Loyalty Program Debit */
  PWOPER_LOYDEBIT    ((byte)0x32),
  ///Loyalty Program Debit Cancelation */
  PWOPER_LOYDEBVOID  ((byte)0x33),
  ///Cancel the most recently performed operation.	*/
  PWOPER_VOID        ((byte)0x39),

  ///Show TEF Client version information	 (0xFC)
  PWOPER_VERSION     ((byte)0xFC),
  ///Show TEF Client Configuration (0xFD)
  PWOPER_CONFIG      ((byte)0xFD),
  ///Enter the configuration and maintenance menu	(0xFE)
  PWOPER_MAINTENACE  ((byte)0xFE)
;


    private byte code;

    /**
     * Values above 0x7F only fit in a byte through the (byte) casts on the constants, so they are
     * stored as negative bytes.
     */
    OperationCode(byte code) {
      this.code = code;
    }



    /**
     * The byte widens to int with sign extension. Codes 0x00 to 0x39 come back unchanged, but
     * PWOPER_VERSION (0xFC) returns -4 rather than 252, and 0xFD and 0xFE give -3 and -2. Mask
     * with 0xFF to get the unsigned value.
     */
    public int getCode() {
      return code;
    }
}
