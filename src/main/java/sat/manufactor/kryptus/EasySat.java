/*
 * Binds the native library under vendor/sat/kryptus through JNA. INSTANCE is loaded once, and each
 * method below calls the native function with the same name, so renaming a method breaks its
 * binding; String arguments go to native code as C strings, and the reply comes back as a Java
 * String.
 */
package sat.manufactor.kryptus;

import com.sun.jna.Library;
import com.sun.jna.Native;

interface EasySat extends Library {

    /**
     * The load runs when the interface is first initialized, and a load failure throws at that
     * point.
     */
    EasySat INSTANCE = Native.load("vendor/sat/kryptus/SAT",
            EasySat.class);

    String AtivarSAT(int numeroSessao, int subComando, String codigoAtivacao, String cnpj, int cUF);

    String ComunicarCertificadoICPBRASIL(int numeroSessao, String codigoAtivacao, String certificado);
// Enviar Dados de Venda
    String EnviarDadosVenda(int numeroSessao, String codigoAtivacao, String dadosVenda);

    String CancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chave, String dadosCancelamento);

    String ConsultarSAT(int numeroSessao);

    String TesteFimAFim(int numeroSessao, String codigoAtivacao, String dadosVenda);

    String ConsultarStatusOperacional(int numeroSessao, String codigoAtivacao);

    String ConsultarNumeroSessao(int numeroSessao, String codigoAtivacao, int cNumeroSessao);

    String ConfigurarInterfaceDeRede(int numeroSessao, String codigoAtivacao, String codigoXML);

    String AssociarAssinatura(int numeroSessao, String codigoAtivacao, String SignacaoSEFAZ, String assinaturaQRCODE);

    String AtualizarSoftwareSAT(int numeroSessao, String codigoAtivacao);

    String ExtrairLogs(int numeroSessao, String codigoAtivacao);

    String BloquearSAT(int numeroSessao, String codigoAtivacao);

    String DesbloquearSAT(int numeroSessao, String codigoAtivacao);

}
