/*
 * Declares the JNA binding to the P05 native library, which loads once from the vendor path when
 * the interface is initialised.
 */
package balance.toledo;

import com.sun.jna.Library;
import com.sun.jna.Native;

/** Biblioteca nativa usada para acessar a balança Toledo. */
public interface P05DLL extends Library {
	P05DLL instance = (P05DLL) Native.load("vendor\\balance\\toledo\\P05",
            P05DLL.class);
	
	int AbrePorta(int nPorta, int nBaudRate, int nBits, int nAcceptNeg);	
	int FechaPorta();
	
	int FechaPortaP05();
	/**
	 * JNA copies native writes back into sPeso after the call.
	 */
	int PegaPeso(int nBalanca, byte[] sPeso, String sCmd);
	int PegaPesoP05B(int nBalanca, int nClr, String nCasas, String sCmd);
	int DeterminaUmStopBit();
}
