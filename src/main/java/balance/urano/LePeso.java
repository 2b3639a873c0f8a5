package balance.urano;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface LePeso extends Library {
    LePeso Instance = Native.load("vendor\\balance\\urano\\LePeso", LePeso.class);
    int _AbrePortaSerial(String com);
    String _LePeso();
    int _FechaPortaSerial();
    int _AlteraModeloBalanca(int indice);
    void _AlteraModoOperacao(int modo);
}
