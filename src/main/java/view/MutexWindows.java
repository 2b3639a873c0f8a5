/*
 * Keeps the application to one running copy by creating a named Windows mutex through JNA. The
 * kernel32 binding loads once, when the Kernel32 interface is initialised. If loading fails the
 * error is logged, the instance is null and the check is skipped. A shutdown hook releases and
 * closes the handle at exit.
 */
package view;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinNT;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.system.FormatUtils;
import exceptions.ApplicationCheckException;
import exceptions.ValidationException;

/**
 * == INICIO : USADO PARA PERMITIR APENAS UMA EXECUÇÃO POR COMPUTADOR ==
 */

public class MutexWindows {

    private final static Logger LOG = LoggerFactory.getLogger("mutex-windows");

    private final static String MUTEX_NAME = "CPServer";

    private static volatile boolean nativeAvailable = true;

    private interface Kernel32 extends Library {

        /**
         * Null when the native library cannot be loaded, which makes ensureSingleInstance return
         * without checking.
         */
        Kernel32 INSTANCE = loadKernel32();

        static Kernel32 loadKernel32() {
            try {
                return Native.load("kernel32", Kernel32.class);
            } catch (Throwable e) {
                LOG.error(e.getMessage(), e);
                nativeAvailable = false;
            }
            return null;
        }

        WinNT.HANDLE CreateMutexW(Pointer lpMutexAttributes, boolean bInitialOwner, String lpName);

        boolean ReleaseMutex(WinNT.HANDLE hMutex);

        boolean CloseHandle(WinNT.HANDLE hObject);

        int GetLastError();

    }

    public static void ensureSingleInstance() throws Exception {

        if (FormatUtils.isNull(Kernel32.INSTANCE)) {
            return;
        }

        // Requests initial ownership of the named mutex.
        WinNT.HANDLE hMutex = Kernel32.INSTANCE.CreateMutexW(null, true, MUTEX_NAME);

        // Registered before the checks below, so the hook is in place even when this method then
        // throws; the hook touches the handle only if it is non-null.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (!FormatUtils.isNull(hMutex) && !FormatUtils.isNull(hMutex.getPointer()) && hMutex.getPointer() != Pointer.NULL) {
                    Kernel32.INSTANCE.ReleaseMutex(hMutex);
                    Kernel32.INSTANCE.CloseHandle(hMutex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));

        // A null handle or a null pointer means the mutex could not be created, which is reported
        // as an ApplicationCheckException.
        if (FormatUtils.isNull(hMutex) || FormatUtils.isNull(hMutex.getPointer()) || hMutex.getPointer() == Pointer.NULL) {
            throw new ApplicationCheckException("Não foi possivel iniciar a verificação de aplicação em funcionamento");
        }

        // Any nonzero last error after creation is treated as another copy already running, and
        // its code is included in the message.
        int err = Native.getLastError();
        if (err != 0) {
            throw new ValidationException("Aplicativo já em execução código: " + err);
        }

    }

}
