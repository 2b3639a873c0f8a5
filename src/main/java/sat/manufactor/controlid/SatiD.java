/*
 * Binds the functions of the native libsatid library through JNA. Each method maps to the exported
 * C function of the same name, with String arguments sent as C strings and returned C strings
 * converted back to Java Strings. Besides the SAT commands it declares two no-argument calls
 * returning Boolean and a certificate call. SatiDAdapter reaches the SAT commands through
 * INSTANCE.
 */
package sat.manufactor.controlid;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface SatiD extends Library {

    /**
     * The relative path vendor/sat/controlid/libsatid is passed to Native.load once, when this
     * interface is initialized; a load failure makes that initialization fail.
     */
    public static SatiD INSTANCE = Native.load("vendor/sat/controlid/libsatid", SatiD.class);

    /**
     * Unlike the SAT commands below, these two calls take no session number or activation code.
     */
    Boolean SATiDlibInit();

    Boolean DispositivoConectado();

    String AtivarSAT(int pulnNumeroSessao, int pulnSubComando, String palgCodigoAtivacao, String palgCNPJ, int pulnCodigoUF);

    String AssociarAssinatura(int pulnNumeroSessao, String palgCodigoAtivacao, String palgCNPJvalue, String palgAssinaturaCNPJs);

    String EnviarDadosVenda(int pulnNumeroSessao, String palgCodigoAtivacao, String palgDadosVenda);

    String CancelarUltimaVenda(int pulnNumeroSessao, String palgCodigoAtivacao, String palgChave, String palgDadosCancelamento);

    String ConsultarSAT(int pulnNumeroSessao);

    String ConsultarStatusOperacional(int pulnNumeroSessao, String palgCodigoAtivacao);

    String ConsultarNumeroSessao(int pulnNumeroSessao, String palgCodigoAtivacao, int pulnNumeroSessaoCancelamento);

    String ConfigurarInterfaceDeRede(int pulnNumeroSessao, String palgCodigoAtivacao, String palgDadosConfiguracao);

    String BloquearSAT(int pulnNumeroSessao, String palgCodigoAtivacao);

    String ExtrairLogs(int pulnNumeroSessao, String palgCodigoAtivacao);

    String AtualizarSoftwareSAT(int pulnNumeroSessao, String palgCodigoAtivacao);

    String DesbloquearSAT(int pulnNumeroSessao, String palgCodigoAtivacao);

    String TesteFimAFim(int pulnNumeroSessao, String palgCodigoAtivacao, String palgDadosVenda);

    /**
     * JNA checks neither argument order nor types, so each signature must match the native
     * prototype exactly.
     */
    String TrocarCodigoDeAtivacao(int pulnNumeroSessao, String palgCodigoAtivacaoAtual, int pulnOpcao, String palgNovoCodigoAtivacao, String palgConfNovoCodigoAtivacao);

    String ComunicarCertificadoICPBRASIL(int pulnNumeroSessao, String palgCodigoAtivacao, String palgCertificado);

}
