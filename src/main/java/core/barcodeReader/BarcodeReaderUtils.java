/*
 * Wraps the Win32 raw input and low-level keyboard hook calls used by BarcodeReader.
 * ProcessRawInputMessages runs the message loop on the calling thread. It installs a hook that
 * swallows plain character key-downs while the application window is in front, reads each WM_INPUT
 * keyboard event with its source device, passes it to a callback, and re-injects through SendInput
 * the keys the callback declines. stop sets the shared flag, removes the hook and posts WM_QUIT to
 * the recorded pump thread, after which the loop's finally block unhooks, unregisters and destroys
 * the window. Native buffer sizes reported by Windows are bounded before allocation.
 */
package core.barcodeReader;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BarcodeReaderUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger("barcode-reader-utils");
    /**
     * Tamanho máximo aceitável para buffers alocados a partir do tamanho retornado
     * por APIs Win32 (GetRawInputData/GetRawInputDeviceInfoA).
     */
    private static final int MAX_RAW_INPUT_ALLOC_BYTES = 64 * 1024;
    /**
     * Cap for the device name buffer read by GetRawInputDeviceInfoA.
     */
    private static final int MAX_RAW_INPUT_DEVICE_INFO_BYTES = 8 * 1024;
    /**
     * Single-element array used as a mutable stop flag shared by the pump loop, the hook and stop.
     * The loop checks it only after GetMessage returns, which is why stop also posts WM_QUIT.
     */
    public static final boolean[] stopReadMessages = {false};
    /** Registamos a thread da bomba de mensagens para poder interromper com segurança. */
    private static final AtomicLong rawInputThreadId = new AtomicLong(0);

    /**
     * Keeps a strong reference to the JNA callback while it is installed, because an unreachable
     * JNA callback can be garbage-collected.
     */
    public static WinUser.LowLevelKeyboardProc keyboardHookProc;
    /** Volatile: escrito/lido entre threads (bomba de mensagens vs shutdown). */
    private static volatile WinUser.HHOOK keyboardHookHandle;

    /**
     * Listen for Raw Input messages from any keyboard device,
     * even when the application's window is not in the foreground.
     */
    public static void RegisterRawInputDevice(WinDef.HWND hwndTarget) {
        BarcodeWindowsAPI.RAWINPUTDEVICE rid = new BarcodeWindowsAPI.RAWINPUTDEVICE();
        rid.usUsagePage = 0x01;  // Generic Desktop Controls
        rid.usUsage = 0x06;  // Keyboard
        rid.dwFlags = 0x100; // RIDEV_INPUTSINK
        rid.hwndTarget = hwndTarget;
        BarcodeWindowsAPI.RegisterRawInputDevice(rid);
    }

    /**
     * Both sides use HWND.toString, the same form setHwnd stores, so string equality matches
     * handles.
     */
    public static boolean isPdvInFocus(ArrayList<String> hwndList) {
        WinDef.HWND verySimple = User32.INSTANCE.GetForegroundWindow();
        return verySimple != null && hwndList.contains(verySimple.toString());
    }

    /**
     * Instala um hook de teclado (WH_KEYBOARD_LL) para consumir os eventos WM_KEYDOWN de um leitor de
     * código de barras específico ANTES de chegarem a controles do Windows (botões, menus, etc.).
     */
    public static void installKeyboardFilter(BooleanSupplier isPdvInFocus) {
        // Filled after SetWindowsHookEx returns, so the lambda can pass the hook handle to
        // CallNextHookEx.
        AtomicReference<WinUser.HHOOK> hookRef = new AtomicReference<>();

        keyboardHookProc = (nCode, wParam, event) -> {
            // Rebuilds the LPARAM from the address of the hook structure so it can be forwarded
            // unchanged.
            WinDef.LPARAM lparam = new WinDef.LPARAM(Pointer.nativeValue(event.getPointer()));
            int vkCode = event.vkCode;
            // Keys re-sent by SendInputFromRawKeyboard carry this flag and are let through, so a
            // re-injected key is not swallowed a second time.
            boolean isInjected = (event.flags & 0x10) != 0; // LLKHF_INJECTED

            // A non-zero result blocks the key. Only key-downs that map to a barcode character
            // while the window is in front are blocked; everything else goes on to the next hook.
            if (nCode >= 0 // HC_ACTION
                    && !stopReadMessages[0]
                    && !isInjected
                    && 0x0100 == wParam.intValue() // WM_KEYDOWN
                    && vkCodeParaChar(vkCode, event.flags) != 0
                    && isPdvInFocus.getAsBoolean()) {
                return new WinDef.LRESULT(1);
            }
            return User32.INSTANCE.CallNextHookEx(hookRef.get(), nCode, wParam, lparam);
        };

        // The module handle of the running executable is passed to SetWindowsHookEx; a null handle
        // raises the last Win32 error.
        WinDef.HMODULE hMod = Kernel32.INSTANCE.GetModuleHandle(null);
        if (hMod == null) {
            throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }

        // Low-level hooks are called on the installing thread, which must pump messages, so
        // ProcessRawInputMessages installs this just before its loop.
        WinUser.HHOOK hhook = BarcodeWindowsAPI.SetWindowsHookEx(keyboardHookProc, hMod);
        hookRef.set(hhook);
        keyboardHookHandle = hhook;
    }

    /**
     * Static fields are cleared before unhooking, so a second call, for instance from both stop
     * and the pump's finally block, finds null and does nothing.
     */
    private static void uninstallKeyboardFilter() {
        WinUser.HHOOK handle = keyboardHookHandle;
        keyboardHookHandle = null;
        keyboardHookProc = null;
        if (handle != null) {
            BarcodeWindowsAPI.UnhookWindowsHookEx(handle);
        }
    }

    private static void unregisterRawInput(WinDef.HWND hwndTarget) {
        try {
            BarcodeWindowsAPI.RAWINPUTDEVICE rid = new BarcodeWindowsAPI.RAWINPUTDEVICE();
            rid.usUsagePage = 0x01;
            rid.usUsage = 0x06;
            // Removal mode for the same keyboard usage; errors are logged so the remaining cleanup
            // in the pump's finally block still runs.
            rid.dwFlags = 0x01; // RIDEV_REMOVE
            rid.hwndTarget = hwndTarget;
            BarcodeWindowsAPI.RegisterRawInputDevice(rid);
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }

    /**
     * Rejects sizes that are not positive or that exceed the cap before any native memory is
     * allocated. Example: 40 returns 40, 0 throws, and 70000 against the 65536-byte cap throws.
     */
    private static int requireCappedNativeSize(int bytes, int maxBytes, String native_name) {
        if (bytes <= 0) {
            throw new IllegalArgumentException(native_name + ": tamanho inválido: " + bytes);
        }
        if (bytes > maxBytes) {
            throw new IllegalArgumentException(native_name + ": tamanho " + bytes + " excede o máximo permitido ("
                    + maxBytes + " bytes)");
        }
        return bytes;
    }

    /**
     * Extract the RAWKEYBOARD data for the WM_INPUT event
     */
    public static BarcodeWindowsAPI.RAWINPUTKEYBOARD GetRawInputData(WinUser.MSG msg, IntByReference pcbSize,
            BarcodeWindowsAPI.RAWINPUTHEADER rawheader) {
        // The pointer used to store returned Raw Input data
        BarcodeWindowsAPI.HRAWINPUT hRawInput = new BarcodeWindowsAPI.HRAWINPUT(msg.lParam.toPointer());
        // The data structure into which the raw input data is fetched
        BarcodeWindowsAPI.RAWINPUTHEADER headerTemp = new BarcodeWindowsAPI.RAWINPUTHEADER();
        // The first call, with a null buffer, only writes the required size into pcbSize.
        BarcodeWindowsAPI.GetRawInputData(hRawInput, null, pcbSize, headerTemp.size());
        int sizeNativeBytes = requireCappedNativeSize(pcbSize.getValue(), MAX_RAW_INPUT_ALLOC_BYTES,
                "GetRawInputData");
        Memory pData = new Memory(sizeNativeBytes);
        // The second call fills a buffer of exactly that size.
        BarcodeWindowsAPI.GetRawInputData(hRawInput, pData, pcbSize, headerTemp.size());

        rawheader.useMemory2(pData);
        rawheader.read();
        // Mouse and other device types are ignored.
        if (rawheader.dwType != 1) { // RIM_TYPEKEYBOARD
            return null;
        }

        // Input with a null device handle is skipped, so the callback always receives a source
        // device.
        if (rawheader.hDevice == null || rawheader.hDevice.toString().equals("HANDLE(0x0)")) {
            return null;
        }

        // The keyboard structure begins right after the header, inside the same buffer.
        Pointer buffer = pData.share(rawheader.size());
        BarcodeWindowsAPI.RAWINPUTKEYBOARD rawKeyboard = new BarcodeWindowsAPI.RAWINPUTKEYBOARD();
        rawKeyboard.useMemory2(buffer);
        rawKeyboard.read();
        return rawKeyboard;
    }

    /**
     * This is the message pump of the application.
     * WM_INPUT messages are handed to the raw keyboard processor; all other messages are translated and dispatched.
     */
    public static void ProcessRawInputMessages(WinDef.HWND hwnd, BooleanSupplier isPdvInFocus,
            BiFunction<BarcodeWindowsAPI.RAWINPUTHEADER, BarcodeWindowsAPI.RAWINPUTKEYBOARD, Boolean> processRawKeyboard) {
        // Reset here so that an earlier stop does not end this new loop at once.
        stopReadMessages[0] = false;
        // Recorded so that stop can post WM_QUIT to this thread from another one.
        rawInputThreadId.set(Kernel32.INSTANCE.GetCurrentThreadId());
        installKeyboardFilter(isPdvInFocus);

        WinUser.MSG msg = new WinUser.MSG();
        try {
            while (!stopReadMessages[0]) {
                int msgRetVal;
                // GetMessage returns 0 on WM_QUIT and -1 on error; either case leaves through the
                // finally block.
                if ((msgRetVal = User32.INSTANCE.GetMessage(msg, null, 0, 0)) == 0 || msgRetVal == -1) {
                    return;
                }

                // Ordinary window messages, and WM_INPUT with no data handle, are dispatched
                // normally.
                if (msg.message != 0x00FF /* WM_INPUT */ || msg.lParam.intValue() == 0) {
                    User32.INSTANCE.TranslateMessage(msg);
                    User32.INSTANCE.DispatchMessage(msg);
                    continue;
                }

                // While the application is not in front, the hook blocks nothing either, so raw
                // keys are simply ignored.
                if (!isPdvInFocus.getAsBoolean()) {
                    continue;
                }

                try {
                    IntByReference pcbSize = new IntByReference();
                    BarcodeWindowsAPI.RAWINPUTHEADER rawheader = new BarcodeWindowsAPI.RAWINPUTHEADER();
                    // Returns null for non-keyboard input or a missing device handle.
                    BarcodeWindowsAPI.RAWINPUTKEYBOARD rawData = GetRawInputData(msg, pcbSize, rawheader);
                    if (rawData == null) {
                        continue;
                    }

                    int uMessage = rawData.uMessage.intValue();
                    // 0x0100 = WM_KEYDOWN, 0x0101 = WM_KEYUP
                    if ((uMessage == 0x0100 || uMessage == 0x0101)
                            && !processRawKeyboard.apply(rawheader, rawData)) {
                        // A false result means the hook swallowed this key but it does not belong
                        // to the scanner, so it is sent again to the focused window.
                        SendInputFromRawKeyboard(rawData);
                    }
                } catch (Exception e) {
                    // A failure on one message is logged, and the loop continues with the next.
                    LOGGER.warn(e.getMessage(), e);
                }
            }
        } finally {
            // Cleanup runs however the loop ends; the thread id is cleared last so stop no longer
            // posts to this thread.
            uninstallKeyboardFilter();
            unregisterRawInput(hwnd);
            User32.INSTANCE.DestroyWindow(hwnd);
            rawInputThreadId.set(0);
        }
    }

    public static void SendInputFromRawKeyboard(BarcodeWindowsAPI.RAWINPUTKEYBOARD rawKeyboard) {
        // Only the low byte of the virtual-key code is kept, matching the callback's character
        // lookup.
        int vkCode = rawKeyboard.usVKey.intValue() & 0xFF;

        WinUser.INPUT input = new WinUser.INPUT();
        input.type = new WinDef.DWORD(WinUser.INPUT.INPUT_KEYBOARD);
        input.input.setType(WinUser.KEYBDINPUT.class);
        input.input.ki = new WinUser.KEYBDINPUT();
        input.input.ki.wVk = new WinDef.WORD(vkCode);
        input.input.ki.wScan = new WinDef.WORD(vkCode);
        // Raw keyboard flags are copied as KEYBDINPUT flags; with BarcodeReader's callback, only
        // events with zero flags, which are key-downs, reach this method.
        input.input.ki.dwFlags = new WinDef.DWORD(rawKeyboard.usFlags.longValue());
        input.input.ki.dwExtraInfo = new BaseTSD.ULONG_PTR(rawKeyboard.ExtraInformation.longValue());
        input.write();

        BarcodeWindowsAPI.SendInput(input);
    }

    public static void stop() {
        // Setting the flag first stops both the loop and the hook's blocking before the hook is
        // removed.
        stopReadMessages[0] = true;
        uninstallKeyboardFilter();
        long tid = rawInputThreadId.get();
        if (tid != 0) {
            // WM_QUIT wakes the blocked GetMessage, so the pump leaves its loop and cleans up.
            User32.INSTANCE.PostThreadMessage(new WinDef.DWORD(tid).intValue(), 0x0012 /* WM_QUIT */,
                    new WinDef.WPARAM(0), new WinDef.LPARAM(0));
        }
    }

    public static String GetRawInputDeviceInfoA(WinNT.HANDLE hDevice, int uiCommand, int position) {
        int[] pcbSize = new int[1];
        int response;
        // The first call, with a null buffer, returns 0 and writes the needed size; any other
        // result raises the last Win32 error.
        response = BarcodeWindowsAPI.ExtendedUser32.INSTANCE.GetRawInputDeviceInfoA(hDevice, uiCommand, null, pcbSize);
        if (response != 0) {
            throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }
        if (pcbSize[0] <= 0) {
            throw new RuntimeException("Erro ao buscar dispositivo: " + hDevice);
        }
        int sizeNativeBytes = requireCappedNativeSize(pcbSize[0], MAX_RAW_INPUT_DEVICE_INFO_BYTES,
                "GetRawInputDeviceInfoA");
        Pointer pData = new Memory(sizeNativeBytes);
        BarcodeWindowsAPI.ExtendedUser32.INSTANCE.GetRawInputDeviceInfoA(hDevice, uiCommand, pData, pcbSize);
        // The string is read starting at the given byte offset into the buffer.
        return pData.getString(position);
    }

    public static char vkCodeParaChar(int vk, int flags) {

        // Any non-zero flag yields no character, so only plain key-downs are translated.
        if (flags != 0)
            return 0; // ignora key-up/e0/e1

        // Enter becomes a line feed, which setChar treats as the end of a code.
        if (vk == 13)  // VK_RETURN
            return '\n';

        // Example: vk 0x35 gives '5' and vk 0x42 gives 'B'; letters are always upper case,
        // whatever the Shift state.
        if (vk >= 0x30 && vk <= 0x30 + 9)
            return (char) ('0' + (vk - 0x30));   // 0-9
        if (vk >= 0x41 && vk <= 0x41 + 25)
            return (char) ('A' + (vk - 0x41));   // A-Z

        // Punctuation keys map to fixed characters without consulting the keyboard layout.
        switch (vk) {
            case 0xBA:
                return ';';
            case 0xBB:
                return '+';
            case 0xBC:
                return ',';
            case 0xBD:
                return '-';
            case 0xBE:
                return '.';
            case 0xBF:
                return '/';
            case 0xC0:
                return '`';
            case 0xDB:
                return '[';
            case 0xDC:
                return '\\';
            case 0xDD:
                return ']';
            case 0xDE:
                return '\'';
            // Returning 0 marks the key as not part of a barcode, so the hook lets it pass and the
            // raw input callback leaves it alone.
            default:
                return 0; // virtual-key não mapeado
        }
    }
}
