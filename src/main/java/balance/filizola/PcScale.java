/*
 * Maps functions of the PcScale native library through JNA and loads the library once from the
 * vendor path given. FilizolaBalance calls only ConfiguraBalanca, InicializaBalanca,
 * ObtemInformacao and the four-argument SalvaParametrosBalanca.
 */
package balance.filizola;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.PointerByReference;

public interface PcScale extends Library {

    /**
     * The library loads when the interface is first initialised, and JNA throws
     * UnsatisfiedLinkError at that point if it cannot find it.
     */
    PcScale instance = (PcScale) Native.load("vendor\\balance\\filizola\\PcScale", PcScale.class);

    /**
     * HWND is the Win32 window handle type from JNA's platform package; FilizolaBalance passes a
     * newly constructed one.
     */
    boolean ConfiguraBalanca(int Flag, WinDef.HWND hwnd);

    boolean InicializaBalanca(int Flag);

    double ObtemInformacao(int Info, int Idx);

    boolean FinalizaLeitura(int Idx);

    boolean EnviaPrecoCS(int Idx, double Preco);

    /**
     * JNA binds methods by name, so both overloads call the same native function with different
     * argument lists.
     */
    boolean ObtemParametrosBalanca(int Flag, int rBalIdx, int rPort,
                                   int rDeviceAdd);

    boolean ObtemParametrosBalanca(int Flag, int rBalIdx, int rPort,
                                   int rBaudRate, int rDataBits, String rVendorId, int rModelId);

    boolean SalvaParametrosBalanca(int Flag, int BalIdx, int Port,
                                   int DeviceAdd);

    boolean SalvaParametrosBalanca(int Flag, int SCType, int Port, int BaudRate,
                                   int DataBits, String VendorId, int ModelId);

    void ObtemNomeBalanca(int BalIdx, String Name);

    void ExibeMsgErro(WinDef.HWND hwnd);

    void ExibeMsgErro(String msgErro);

    /**
     * PointerByReference lets the native side write a pointer back to the caller.
     */
    int AttachScale(PointerByReference hDevice, int VendorId, int ProductId, int SerialNumber, int NotificationOwner);

    void DettachScale(PointerByReference hDevice);

    int ReadScale(PointerByReference hDevice, int DataLength, String Data,
                  String UniSymbol, String Weight, String UnitPrice);

    int ReadCS(PointerByReference hDevice, String Data, String UniSymbol,
               String Weight, String UnitPrice);

    int WriteCS(PointerByReference hDevice, String UnitPrice);

    int ReadIDM(PointerByReference hDevice, String VendorName,
                String ProductName, String Model, String Version);

    int ReadCI(PointerByReference hDevice, String Date, String Time,
               String SerialNumber, String Zero, String Tara, String MinTara,
               String MaxCap, String MinDiv);

}
