package core.barcodeReader;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Tipos e chamadas do Raw Input do Windows (user32/kernel32 pelo JNA) usados pelo leitor de codigo de barras
 */
public class BarcodeWindowsAPI {

    private static final int RID_INPUT = 0x10000003;
    private static final WinDef.HWND HWND_MESSAGE = new WinDef.HWND(Pointer.createConstant(-3));

    /**
     * Funcoes do user32 que o jna-platform nao declara
     */
    public interface ExtendedUser32 extends StdCallLibrary {
        ExtendedUser32 INSTANCE = Native.load("user32", ExtendedUser32.class);

        boolean RegisterRawInputDevices(RAWINPUTDEVICE pRawInputDevices, int uiNumDevices, int cbSize);

        int GetRawInputData(HRAWINPUT hRawInput, int uiCommand, Pointer pData, IntByReference pcbSize, int cbSizeHeader);

        int GetRawInputDeviceInfoA(WinNT.HANDLE hDevice, int uiCommand, Pointer pData, int[] pcbSize);
    }

    public static class HRAWINPUT extends WinNT.HANDLE {
        public HRAWINPUT() {
        }

        public HRAWINPUT(Pointer pointer) {
            super(pointer);
        }
    }

    @Structure.FieldOrder({"usUsagePage", "usUsage", "dwFlags", "hwndTarget"})
    public static class RAWINPUTDEVICE extends Structure {
        public short usUsagePage;
        public short usUsage;
        public int dwFlags;
        public WinDef.HWND hwndTarget;
    }

    @Structure.FieldOrder({"dwType", "dwSize", "hDevice", "wParam"})
    public static class RAWINPUTHEADER extends Structure {
        public int dwType;
        public int dwSize;
        public WinNT.HANDLE hDevice;
        public WinDef.WPARAM wParam;

        public void useMemory2(Pointer pointer) {
            useMemory(pointer);
        }
    }

    @Structure.FieldOrder({"usMakeCode", "usFlags", "usReserved", "usVKey", "uMessage", "ExtraInformation"})
    public static class RAWINPUTKEYBOARD extends Structure {
        public WinDef.USHORT usMakeCode;
        public WinDef.USHORT usFlags;
        public WinDef.USHORT usReserved;
        public WinDef.USHORT usVKey;
        public WinDef.UINT uMessage;
        public WinDef.ULONG ExtraInformation;

        public void useMemory2(Pointer pointer) {
            useMemory(pointer);
        }
    }

    public static boolean RegisterRawInputDevice(RAWINPUTDEVICE device) {
        return ExtendedUser32.INSTANCE.RegisterRawInputDevices(device, 1, device.size());
    }

    public static int GetRawInputData(HRAWINPUT hRawInput, Pointer pData, IntByReference pcbSize, int cbSizeHeader) {
        return ExtendedUser32.INSTANCE.GetRawInputData(hRawInput, RID_INPUT, pData, pcbSize, cbSizeHeader);
    }

    public static WinUser.HHOOK SetWindowsHookEx(WinUser.LowLevelKeyboardProc hookProc, WinDef.HMODULE hMod) {
        return User32.INSTANCE.SetWindowsHookEx(WinUser.WH_KEYBOARD_LL, hookProc, hMod, 0);
    }

    public static boolean UnhookWindowsHookEx(WinUser.HHOOK hook) {
        return User32.INSTANCE.UnhookWindowsHookEx(hook);
    }

    public static int SendInput(WinUser.INPUT input) {
        return User32.INSTANCE.SendInput(new WinDef.DWORD(1), new WinUser.INPUT[]{input}, input.size()).intValue();
    }

    /**
     * Cria uma janela so de mensagens para receber o WM_INPUT na thread que a cria
     */
    public static WinDef.HWND CreateWindowEx(String name) {
        return User32.INSTANCE.CreateWindowEx(0, "STATIC", name, 0, 0, 0, 0, 0, HWND_MESSAGE, null,
                Kernel32.INSTANCE.GetModuleHandle(null), null);
    }
}
