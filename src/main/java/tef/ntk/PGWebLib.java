/*
 * Declares the JNA binding to the native PGWebLib library, with one Java method per native entry
 * point; each returns a short result code that PgwebSession converts with ResultCode.fromCode and
 * checks.
 */
package tef.ntk;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.ShortByReference;

public interface PGWebLib extends Library {

    /**
     * Loaded once, when the interface is first initialised, from a relative Windows-style path; if
     * JNA cannot find the library, that first use fails with a linking error.
     */
    PGWebLib Instance = Native.load("vendor\\tef\\ntk\\PGWebLib", PGWebLib.class);

    short PW_iInit(String signAC);

    short PW_iNewTransac(int transactionType);

    short PW_iAddParam(WinDef.USHORT param, String value);

    /**
     * The array is filled in place with the library's data requests; on the way in the reference
     * holds the array capacity, and on the way out it holds the number of items filled.
     */
    short PW_iExecTransac(PW_GetData tcPW_GetDataArray[], ShortByReference sizeOfPW_GetData);

    short PW_iPPDisplay(String text);

    /**
     * The caller supplies the buffer and its size; the field's text is written into it.
     */
    short PW_iGetResult(int field, byte[] fieldContents, int sizeField);

    short PW_iPPEventLoop(byte[] fieldContents, int sizeField);

    short PW_iPPRemoveCard();

    short PW_iPPAbort();

    short PW_iPPGetCard(short index);

    short PW_iPPGoOnChip(short index);

    short PW_iPPFinishChip(short index);

    /**
     * All reference arguments are passed as strings, exactly as read back from earlier results.
     */
    short PW_iConfirmation(int isConfirmed, String tvCRespData, String bPrinterOk, String PrinterOkMsg, String bExecutaEstorno, String bDisplay);

    short PW_iIdleProc();

    short PW_iPPConfirmData(short index);

    short PW_iPPPositiveConfirmation(short index);

    short PW_iPPGetPIN(short index);

    short PW_iPPGetData(short index);

    short PW_iPPGenericCMD(short index);

    short PW_iPPWaitEvent(int time);


}
