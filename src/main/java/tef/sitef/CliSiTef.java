/*
 * Binds Java calls to a native client library through JNA: each method maps by its exact name to
 * an exported function and returns its int status. JNA copies each byte[] back after the call, so
 * the arrays passed to the continuation call come back filled in by the library.
 */
package tef.sitef;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface CliSiTef extends Library {

    /**
     * Loaded once, when the interface is first initialized; if the library can't be found, that
     * first use fails with an error.
     */
    CliSiTef Instance = Native.load("vendor\\tef\\sitef\\CliSiTef32I", CliSiTef.class);

    int LeCartaoSeguro(String buffer);

    int LeSimNaoPinPad(String message);

    int EscreveMensagemPermanentePinPad(String message);

    int ObtemInformacoesPinPad(byte[] buffer);

    int KeepAlivePinPad();

    int ConfiguraIntSiTefInterativo(String pszIp, String pszCodigoLoja, String pszNumeroTerminal, int iReservado);

    int ConfiguraIntSiTefInterativoEx(String pszIp, String pszCodigoLoja, String pszNumeroTerminal, int iReservado, String pszParametrosAdicionais);

    int IniciaFuncaoSiTefInterativo(int iFuncao, String pszValor, String pszNumeroCupomFiscal, String pszDataFiscal, String pszHorario, String pszOperador, String pszParametrosAdicionais);

    int ContinuaFuncaoSiTefInterativo(byte[] piComando, byte[] plTipoCampo, byte[] piTamanhoMinimo, byte[] piTamanhoMaximo, byte[] pszBuffer, int iTamanhoBuffer, int iContinuaNavegacao);

    int FinalizaFuncaoSiTefInterativo(int iConfirma, String pszNumeroCupomFiscal, String pszDataFiscal, String pszHorario, String pszParametrosAdicionais);

}
