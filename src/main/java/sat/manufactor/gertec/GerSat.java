/*
 * Binds a native SAT library through JNA, declaring every function with a Pointer return so
 * callers read the reply text from native memory themselves.
 */
package sat.manufactor.gertec;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

interface GerSat extends Library{

    /**
     * Loaded once when the interface is first initialized; every GertecAdapter shares this single
     * instance.
     */
    GerSat INSTANCE = Native.load("vendor/sat/gertec/GERSAT", GerSat.class);

    /**
     * Returning Pointer rather than String leaves the conversion to the caller, which reads a
     * NUL-terminated string starting at the returned address.
     */
    Pointer ConfigurarInterfaceDeRede(int numeroSessao, String eCodigoDeAtivacao, String cDadosConfiguracoeRede);
    Pointer TrocarCodigoDeAtivacao(int numeroSessao, String eCodigoDeAtivacao, int opcao, String CodigoDeAtivacao, String codigoAtivacaoNova);
    Pointer VersaoDllGerSAT();
    Pointer ExtrairLogs(int numeroSessao, String eCodigoDeAtivacao);
    Pointer BloquearSAT(int numeroSessao, String eCodigoDeAtivacao);
    Pointer DesbloquearSAT(int numeroSessao, String eCodigoDeAtivacao);
    Pointer ConsultarNumeroSessao(int numeroSessao, String cCodigoAtivacao, int cNumeroSessao);
    Pointer ConsultarSAT(int numeroSessao);
    Pointer ConsultarStatusOperacional(int numeroSessao, String eCodigoDeAtivacao);
    Pointer TesteFimAFim(int numeroSessao, String eCodigoDeAtivacao, String DadosVenda);
    Pointer EnviarDadosVenda(int numeroSessao, String eCodigoDeAtivacao, String DadosVenda);
    Pointer CancelarUltimaVenda(int numeroSessao, String eCodigoDeAtivacao, String cChave, String dadosCancelamentoNfce);
    Pointer AtualizarSoftwareSAT(int numeroSessao, String eCodigoDeAtivacao);


}
