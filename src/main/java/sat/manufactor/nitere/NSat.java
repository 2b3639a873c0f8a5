/*
 * Binds the native library under vendor/sat/nitere through JNA, and each method calls the native
 * function of the same name and returns the device's reply as a String.
 */
package sat.manufactor.nitere;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface NSat extends Library {

    /**
     * The library loads once, on first initialization of the interface, and NiteriSatAdapter
     * copies INSTANCE into its own static field.
     */
    NSat INSTANCE = Native.load("vendor/sat/nitere/dllsat",
            NSat.class);

    String AssociarAssinatura(int numeroSessao, String codigoAtivacao, String CNPJ, String CNPJvalue);

    /**
     * Its parameter names differ from the other bindings, but the Java types match theirs, so
     * NiteriSatAdapter calls it in the same argument order.
     */
    String AtivarSAT(int numeroSessao, int tipoCertificado, String CNPJ, String codigoUF, int cUF);

    String AtualizarSoftwareSAT(int numeroSessao, String codigoAtivacao);

    String BloquearSAT(int numeroSessao, String codigoAtivacao);

    String CancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chave, String dadosCF);

    String ConfigurarInterfaceDeRede(int numeroSessao, String codigoAtivacao, String dadosConfig);

    String ConsultarNumeroSessao(int numeroSessao, String codigoAtivacao, int cNumeroSessao);

    String ConsultarSAT(int numeroSessao);

    String ConsultarStatusOperacional(int numeroSessao, String codigoAtivacao);

    String DesbloquearSAT(int numeroSessao, String codigoAtivacao);

    String EnviarDadosVenda(int numeroSessao, String codigoAtivacao, String dadosVenda);

    String ExtrairLogs(int numeroSessao, String codigoAtivacao);

    String TesteFimAFim(int numeroSessao, String codigoAtivacao, String dadosVenda);

    String TrocarCodigoDeAtivacao(int numeroSessao, String codigoAtivacao, int opcao, String parametro1, String parametro2);

    String ComunicarCertificadoICPBRASIL(int numeroSessao, String codigoAtivacao, String certificado);

}
