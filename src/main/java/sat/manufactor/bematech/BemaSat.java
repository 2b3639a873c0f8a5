/*
 * Binds the SAT functions of the native BemaSAT library through JNA. Each method maps to the
 * exported C function with the same name, Java String arguments go out as C strings, and each
 * returned C string comes back as a Java String. BemaSatAdapter in this package makes every call
 * through INSTANCE.
 */
package sat.manufactor.bematech;

import com.sun.jna.Library;
import com.sun.jna.Native;

interface BemaSat extends Library {

    /**
     * Native.load looks up the bare name BemaSAT on JNA's library search path once, when this
     * interface is initialized; if the library cannot be loaded, that initialization fails and so
     * does the first class that reads INSTANCE.
     */
    public static BemaSat INSTANCE = Native.load("BemaSAT", BemaSat.class);

    public String AssociarAssinatura(int pulnNumeroSessao, String palgCodigoAtivacao, String palgCNPJvalue, String palgAssinaturaCNPJs);
    
    public String AtivarSAT(int pulnNumeroSessao, int pulnSubComando, String palgCodigoAtivacao, String palgCNPJ, int pulnCodigoUF);

    public String AtualizarSoftwareSAT(int pulnNumeroSessao, String palgCodigoAtivacao);

    public String BloquearSAT(int pulnNumeroSessao, String palgCodigoAtivacao);

    public String CancelarUltimaVenda(int pulnNumeroSessao, String palgCodigoAtivacao, String palgChave, String palgDadosCancelamento);

    public String ConfigurarInterfaceDeRede(int pulnNumeroSessao, String palgCodigoAtivacao, String palgDadosConfiguracao);

    public String ConsultarNumeroSessao(int pulnNumeroSessao, String palgCodigoAtivacao, int pulnNumeroSessaoCancelamento);

    public String ConsultarSAT(int pulnNumeroSessao);
    
    public String ConsultarStatusOperacional(int pulnNumeroSessao, String palgCodigoAtivacao);

    public String DesbloquearSAT(int pulnNumeroSessao, String palgCodigoAtivacao);

    public String EnviarDadosVenda(int pulnNumeroSessao, String palgCodigoAtivacao, String palgDadosVenda);

    public String ExtrairLogs(int pulnNumeroSessao, String palgCodigoAtivacao);

    public String TesteFimAFim(int pulnNumeroSessao, String palgCodigoAtivacao, String palgDadosVenda);
 
    /**
     * JNA checks neither parameter order nor types against the native prototype, so every
     * signature here must match it exactly or the call passes wrong values.
     */
    public String TrocarCodigoDeAtivacao(int pulnNumeroSessao, String palgCodigoAtivacaoAtual, int pulnOpcao, String palgNovoCodigoAtivacao, String palgConfNovoCodigoAtivacao);

}
