/*
 * Implements SatApi for a second native SAT library, bound through LinkerSatII, by forwarding each
 * call and returning the reply string as received. All methods are synchronized on the adapter
 * instance. The adapter's only transformations are swapping the activation arguments into native
 * order, parsing the queried session number from a string, and duplicating the new activation code
 * as its own confirmation.
 */
package sat.manufactor.elginLinkerII;

import sat.SatApi;

public class ElginLinkerIIAdapter implements SatApi {
    /**
     * Shared by every instance because it is static; the first read triggers initialization of
     * LinkerSatII and thus the library load. Since each adapter locks only itself, separate
     * adapter objects can still call into the library at the same time.
     */
    static LinkerSatII linker = LinkerSatII.INSTANCE;


    @Override
    public synchronized String sale(int numeroSessao, String codigoDeAtivacao, String dadosVenda) {
        return linker.EnviarDadosVenda(numeroSessao, codigoDeAtivacao, dadosVenda);
    }

    @Override
    public synchronized String associateSignature(int numeroSessao, String codigoDeAtivacao, String dadosCancelamento, String chaveCFe) {
        return linker.AssociarAssinatura(numeroSessao, codigoDeAtivacao, dadosCancelamento, chaveCFe);
    }

    @Override
    public synchronized String activateSat(int numeroSessao, String codigoDeAtivacao, int subComando, String dados, int cUF) {
        // Reordered because the native function expects subComando second and the activation code
        // third.
        return linker.AtivarSAT(numeroSessao, subComando, codigoDeAtivacao, dados, cUF);
    }

    @Override
    public synchronized String updateSoftware(int numeroSessao, String codigoDeAtivacao) {
        return linker.AtualizarSoftwareSAT(numeroSessao, codigoDeAtivacao);
    }

    @Override
    public synchronized String blockSat(int numeroSessao, String codigoDeAtivacao) {
        return linker.BloquearSAT(numeroSessao, codigoDeAtivacao);
    }

    @Override
    public synchronized String cancelLastSale(int numeroSessao, String codigoDeAtivacao, String dadosCancelamento, String chaveCFeCanc) {
        return linker.CancelarUltimaVenda(numeroSessao, codigoDeAtivacao, dadosCancelamento, chaveCFeCanc);
    }

    @Override
    public synchronized String configureNetworkInterface(int numeroSessao, String codigoDeAtivacao, String dados) {
        return linker.ConfigurarInterfaceDeRede(numeroSessao, codigoDeAtivacao, dados);
    }

    @Override
    public synchronized String querySessionNumber(int numeroSessao, String codigoDeAtivacao, String cNumeroDeSessao) {
        // Parsing happens before the native call, so text such as "12a" or null raises
        // NumberFormatException and the library is never called; "42" is sent as 42.
        return linker.ConsultarNumeroSessao(numeroSessao, codigoDeAtivacao, Integer.parseInt(cNumeroDeSessao));
    }

    @Override
    public synchronized String queryInfo(int numeroSessao) {
        return linker.ConsultarSAT(numeroSessao);
    }

    @Override
    public synchronized String queryOperationalStatus(int numeroSessao, String codigoDeAtivacao) {
        return linker.ConsultarStatusOperacional(numeroSessao, codigoDeAtivacao);
    }

    @Override
    public synchronized String unblockSat(int numeroSessao, String codigoDeAtivacao) {
        return linker.DesbloquearSAT(numeroSessao, codigoDeAtivacao);
    }

    @Override
    public synchronized String getLog(int numeroSessao, String codigoDeAtivacao) {
        return linker.ExtrairLogs(numeroSessao, codigoDeAtivacao);
    }

    @Override
    public synchronized String endToEndTest(int numeroSessao, String codigoDeAtivacao, String dadosCancelamento) {
        return linker.TesteFimAFim(numeroSessao, codigoDeAtivacao, dadosCancelamento);
    }

    @Override
    public synchronized String changeActivationCode(int numeroSessao, String codigoDeAtivacao, int opcao, String novoCodigoDeAtivacao) {
        // Passing novoCodigoDeAtivacao twice supplies both the new code and its confirmation with
        // the same value.
        return linker.TrocarCodigoDeAtivacao(numeroSessao, codigoDeAtivacao, opcao, novoCodigoDeAtivacao, novoCodigoDeAtivacao);
    }


}
