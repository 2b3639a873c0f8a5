/*
 * Binds the native library at vendor\mfe\mfe through JNA, and each method calls the native
 * function of the same name, so renaming one breaks the binding. Besides the common SAT calls, it
 * declares MFE variants of the status and network-configuration calls and an activation-code
 * change that takes two trailing strings.
 */
package sat.manufactor.mfe;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface IMFe extends Library {

    /**
     * The doubled backslashes in the Java literal give the path vendor\mfe\mfe, and the library
     * loads once, when the interface is first initialized.
     */
    IMFe INSTANCE = Native.load("vendor\\mfe\\mfe", IMFe.class);

    String AtivarSAT(int numeroSessao, int subComando, String codigoAtivacao, String cnpj, int cUF);

    String ComunicarCertificadoICPBRASIL(int numeroSessao, String codigoAtivacao, String certificado);
// Enviar Dados de Venda

    String EnviarDadosVenda(int numeroSessao, String codigoAtivacao, String dadosVenda);

    String CancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chave, String dadosCancelamento);

    String ConsultarSAT(int numeroSessao);

    String TesteFimAFim(int numeroSessao, String codigoAtivacao, String dadosVenda);

    String ConsultarStatusOperacional(int numeroSessao, String codigoAtivacao);

    /**
     * Takes the same parameters as ConsultarStatusOperacional, and MfeSatAdapter calls this
     * variant instead of that one.
     */
    String ConsultarStatusOperacionalMFE(int numeroSessao, String codigoAtivacao);

    String ConsultarNumeroSessao(int numeroSessao, String codigoAtivacao, int cNumeroSessao);

    String ConfigurarInterfaceDeRede(int numeroSessao, String codigoAtivacao, String codigoXML);

    String ConfigurarInterfaceDeRedeMFE(int numeroSessao, String codigoAtivacao, String codigoXML);

    String AssociarAssinatura(int numeroSessao, String codigoAtivacao, String CNPJvalue, String assinaturaSH256_C);

    String AtualizarSoftwareSAT(int numeroSessao, String codigoAtivacao);

    String ExtrairLogs(int numeroSessao, String codigoAtivacao);

    String BloquearSAT(int numeroSessao, String codigoAtivacao);

    String DesbloquearSAT(int numeroSessao, String codigoAtivacao);

    String TrocarCodigoDeAtivacao(int numeroSessao, String codigoAtivacao, int opcao, String novoCodigoAtivacao, String confNovoCodigoAtivacao);

}
