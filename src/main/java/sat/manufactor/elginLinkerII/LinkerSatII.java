/*
 * Describes to JNA the exported functions of a second native SAT library. Each call passes ints
 * and Strings as C arguments, and each C string the library returns is copied into a Java String.
 */
package sat.manufactor.elginLinkerII;

import com.sun.jna.Library;
import com.sun.jna.Native;

interface LinkerSatII extends Library {

    /**
     * Being an interface field, it is implicitly static and final; the library is loaded once, on
     * first initialization of the interface, and shared by every user.
     */
    LinkerSatII INSTANCE = Native.load("vendor/sat/elgin/linkerII/dllsat", LinkerSatII.class);

    public String AssociarAssinatura(int numeroSessao, String codigoAtivacao, String cnpjValue, String dadosAssinatura);
    /**
     * Native order places subComando before the activation code, so callers must reorder their
     * arguments.
     */
    public String AtivarSAT(int numeroSessao, int subComando, String codigoDeAtivacao, String cnpj, int cUF);
    public String AtualizarSoftwareSAT(int numeroSessao, String codigoDeAtivacao);
    public String BloquearSAT(int numeroSessao, String codigoDeAtivacao);
    public String CancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave, String dados);
    public String ConfigurarInterfaceDeRede(int numeroSessao, String codigoDeAtivacao, String dados);
    public String ConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao, int cNumeroDeSessao);
    public String ConsultarSAT(int numeroSessao);
    public String ConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao);
    public String DesbloquearSAT(int numeroSessao, String codigoDeAtivacao);
    public String EnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda);
    public String ExtrairLogs(int numeroSessao, String codigoDeAtivacao);
    public String TesteFimAFim(int numeroSessao, String codigoDeAtivacao, String dadosVenda);
    /**
     * Takes the new activation code and a confirmation of it as two separate strings.
     */
    public String TrocarCodigoDeAtivacao(int numeroSessao, String codigoDeAtivacao, int opcao,
                                         String novoCodigoDeAtivacao, String confNovoCodigoDeAtivacao);
}
