/*
 * Declares the JNA binding to the E1_Balanca native library, whose model, protocol, serial open,
 * weight read and close calls ElginNativeBalance uses.
 */
package balance.elgin;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface E1_Balanca extends Library {
	E1_Balanca Instance = (E1_Balanca) Native.load("vendor\\balance\\elgin\\E1_Balanca",
            E1_Balanca.class);
	
	int ConfigurarModeloBalanca(int _nModelo);
	int ConfigurarProtocoloComunicacao(int _nProtocol);
	int AbrirSerial(String _pcPorta, int _nBps, int _nBytes, char _cParidade, int _nBitStop);
    String LerPeso(int _nTentativas);
    int Fechar();
}
