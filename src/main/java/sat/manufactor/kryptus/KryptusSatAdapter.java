/*
 * Implements SatApi by handing each call to the shared EasySat binding and returning its String
 * reply unchanged. Every method is synchronized on the adapter instance, so calls through one
 * adapter reach the native library one at a time. The library field is static, so all instances
 * share one binding.
 */
package sat.manufactor.kryptus;

import sat.SatApi;

public class KryptusSatAdapter implements SatApi {

	/**
	 * Reading EasySat.INSTANCE here is what triggers the native load when this class is
	 * initialized.
	 */
	static EasySat library = EasySat.INSTANCE;

	@Override
	public synchronized String sale(int session, String activationCode, String saleData) {
		return library.EnviarDadosVenda(session, activationCode, saleData);
	}

	@Override
	public synchronized String associateSignature(int session, String activationCode, String saleCode, String cpf) {
		return library.AssociarAssinatura(session, activationCode, saleCode, cpf);
	}

	/**
	 * Arguments are reordered for the native call: subCommand goes in the first int slot,
	 * countyNumber in the second, then activationCode, cnpj and cUF.
	 */
	@Override
	public synchronized String activateSat(int subCommand, String activationCode, int countyNumber, String cnpj, int cUF) {
		return library.AtivarSAT(subCommand, countyNumber, activationCode, cnpj, cUF);
	}

	@Override
	public synchronized String updateSoftware(int session, String activationCode) {
		return library.AtualizarSoftwareSAT(session, activationCode);

	}

	@Override
	public synchronized String blockSat(int session, String activationCode) {
		return library.BloquearSAT(session, activationCode);
	}

	@Override
	public synchronized String cancelLastSale(int session, String activationCode, String chave, String dadosCFCancelar) {
		return library.CancelarUltimaVenda(session, activationCode, chave, dadosCFCancelar);
	}

	@Override
	public synchronized String configureNetworkInterface(int session, String activationCode, String xmlConfiguration) {
		return library.ConfigurarInterfaceDeRede(session, activationCode, xmlConfiguration);
	}

	@Override
	public synchronized String querySessionNumber(int session, String activationCode, String numSerie) {
		// Integer.parseInt converts numSerie to the native int, so "42" becomes 42; a null, blank
		// or non-numeric value throws NumberFormatException before the library is called.
		return library.ConsultarNumeroSessao(session, activationCode, Integer.parseInt(numSerie));
	}

	@Override
	public synchronized String queryInfo(int session) {
		return library.ConsultarSAT(session);
	}

	@Override
	public synchronized String queryOperationalStatus(int session, String activationCode) {
		return library.ConsultarStatusOperacional(session, activationCode);
	}

	@Override
	public synchronized String unblockSat(int session, String activationCode) {
		return library.DesbloquearSAT(session, activationCode);
	}

	@Override
	public synchronized String getLog(int session, String activationCode) {
		return library.ExtrairLogs(session, activationCode);
	}

	@Override
	public synchronized String endToEndTest(int session, String activationCode, String dadosVendaCancelar) {
		return library.TesteFimAFim(session, activationCode, dadosVendaCancelar);
	}

	@Override
	public synchronized String changeActivationCode(int subComando, String signcertSefaz, int numeroSerie, String novoCodigoAtivacao) {
		return "";
	}

	

}
