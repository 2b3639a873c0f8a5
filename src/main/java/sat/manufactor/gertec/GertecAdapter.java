/*
 * Implements SatApi on top of GerSat. Each supported operation calls the matching native function
 * and turns the returned Pointer into a Java String with getString(0), which reads from offset 0
 * up to the first NUL byte. Two operations have no binding in GerSat and return a fixed message
 * without touching the library. All methods are synchronized on the adapter instance.
 */
package sat.manufactor.gertec;

import sat.SatApi;

public class GertecAdapter implements SatApi {
    static GerSat linker = GerSat.INSTANCE;


    @Override
    public synchronized String sale(int numeroSessao, String codigoDeAtivacao, String dadosVenda) {
        // If the native call returns a null address, JNA yields a null Pointer and getString
        // throws NullPointerException here.
        return (linker.EnviarDadosVenda(numeroSessao, codigoDeAtivacao, dadosVenda)).getString(0);
    }

    @Override
    public synchronized String associateSignature(int numeroSessao, String codigoDeAtivacao, String dadosCancelamento, String chaveCFe) {
        // Returns a fixed text instead of calling the library, since GerSat declares no matching
        // function; callers receive this string in place of a reply.
        return "funcao nao disponivel";
    }

    @Override
    public synchronized String activateSat(int numeroSessao, String codigoDeAtivacao, int subComando, String dados, int cUF) {
        // Returns the same fixed text as associateSignature, because GerSat has no AtivarSAT
        // binding.
        return "funcao nao disponivel";
    }

    @Override
    public synchronized String updateSoftware(int numeroSessao, String codigoDeAtivacao) {
        return (linker.AtualizarSoftwareSAT(numeroSessao, codigoDeAtivacao)).getString(0);
    }

    @Override
    public synchronized String blockSat(int numeroSessao, String codigoDeAtivacao) {
        return (linker.BloquearSAT(numeroSessao, codigoDeAtivacao)).getString(0);
    }

    @Override
    public synchronized String cancelLastSale(int numeroSessao, String codigoDeAtivacao, String dadosCancelamento, String chaveCFeCanc) {
        return (linker.CancelarUltimaVenda(numeroSessao, codigoDeAtivacao, dadosCancelamento, chaveCFeCanc)).getString(0);
    }

    @Override
    public synchronized String configureNetworkInterface(int numeroSessao, String codigoDeAtivacao, String dados) {
        return (linker.ConfigurarInterfaceDeRede(numeroSessao, codigoDeAtivacao, dados)).getString(0);
    }

    @Override
    public synchronized String querySessionNumber(int numeroSessao, String codigoDeAtivacao, String cNumeroDeSessao) {
        // Integer.parseInt fails with NumberFormatException on non-numeric input such as "12a",
        // before any native call.
        return (linker.ConsultarNumeroSessao(numeroSessao, codigoDeAtivacao, Integer.parseInt(cNumeroDeSessao))).getString(0);
    }

    @Override
    public synchronized String queryInfo(int numeroSessao) {
        return (linker.ConsultarSAT(numeroSessao)).getString(0);
    }

    @Override
    public synchronized String queryOperationalStatus(int numeroSessao, String codigoDeAtivacao) {
        return (linker.ConsultarStatusOperacional(numeroSessao, codigoDeAtivacao)).getString(0);
    }

    @Override
    public synchronized String unblockSat(int numeroSessao, String codigoDeAtivacao) {
        return (linker.DesbloquearSAT(numeroSessao, codigoDeAtivacao)).getString(0);
    }

    @Override
    public synchronized String getLog(int numeroSessao, String codigoDeAtivacao) {
        return (linker.ExtrairLogs(numeroSessao, codigoDeAtivacao)).getString(0);
    }

    @Override
    public synchronized String endToEndTest(int numeroSessao, String codigoDeAtivacao, String dadosCancelamento) {
        return (linker.TesteFimAFim(numeroSessao, codigoDeAtivacao, dadosCancelamento)).getString(0);
    }

    @Override
    public synchronized String changeActivationCode(int numeroSessao, String codigoDeAtivacao, int subComando, String novoCodigoDeAtivacao) {
        // subComando fills the native opcao slot, and the new code is sent twice so the
        // confirmation always equals it.
        return (linker.TrocarCodigoDeAtivacao(numeroSessao, codigoDeAtivacao, subComando, novoCodigoDeAtivacao, novoCodigoDeAtivacao)).getString(0);
    }

}
