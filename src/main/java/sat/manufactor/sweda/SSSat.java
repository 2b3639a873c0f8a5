/*
 * Binds the native library under vendor/sat/sweda through JNA for SwedaSatAdapter. The interface
 * is package-private, so only this package can reach it, and each method calls the native function
 * of the same name.
 */
package sat.manufactor.sweda;

import com.sun.jna.Library;
import com.sun.jna.Native;

interface SSSat extends Library {

    /**
     * replace turns every forward slash into a backslash, so JNA receives vendor\sat\sweda\SATDLL,
     * and the load runs once, when the interface is initialized.
     */
    SSSat INSTANCE = Native.load("vendor/sat/sweda/SATDLL".replace("/", "\\"),
            SSSat.class);

    String ConsultarStatusOperacional(int numeroSessao, String codigoAtivacao);

    String EnviarDadosVenda(int numeroSessao, String codigoAtivacao, String dadosVenda);

    String CancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chave, String dadosCancelamento);

    String TesteFimAFim(int numeroSessao, String codigoAtivacao, String dadosVenda);

    String ConsultarSAT(int numeroSessao);

    String ConsultarNumeroSessao(int numeroSessao, String codigoAtivacao, int cNumeroSessao);

    String AtivarSAT(int numeroSessao, int subComando, String codigoAtivacao, String cnpj, int cUF);

    String ComunicarCertificadoICPBRASIL(int numeroSessao, String codigoAtivacao, String certificado);

    String ConfigurarInterfaceDeRede(int numeroSessao, String codigoAtivacao, String codigoXML);

    String AssociarAssinatura(int numeroSessao, String codigoAtivacao, String CNPJValue, String CNPJ);

    String DesbloquearSAT(int numeroSessao, String codigoAtivacao);

    String BloquearSAT(int numeroSessao, String codigoAtivacao);

    /**
     * Declares an int option and two trailing strings, and SwedaSatAdapter passes the same value
     * to both strings.
     */
    String TrocarCodigoDeAtivacao(int numeroSessao, String codigoAtivacao, int opcao, String parametro1, String parametro2);

    String ExtrairLogs(int numeroSessao, String codigoAtivacao);
}
