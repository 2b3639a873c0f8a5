/*
 * Implements SatApi by handing each call to the shared IMFe binding and returning its reply
 * unchanged. Its methods are not synchronized, so nothing in this class orders concurrent calls
 * into the native library. Status queries and network configuration go to the MFE-specific native
 * functions, and everything else goes to the common ones.
 */
package sat.manufactor.mfe;

import sat.SatApi;

public class MfeSatAdapter implements SatApi {

	static IMFe library = IMFe.INSTANCE;

	@Override
	public String sale(int session, String activationCode, String saleData) {
		return library.EnviarDadosVenda(session, activationCode, saleData);

	}

	@Override
	public String associateSignature(int session, String activationCode, String saleData, String cpf) {
		return library.AssociarAssinatura(session, activationCode, saleData, cpf);
	}

	/**
	 * The native call gets subCommand in its first int slot and countyNumber in its second,
	 * followed by activationCode, cnpj and cUF.
	 */
	@Override
	public String activateSat(int subCommand, String activationCode, int countyNumber, String cnpj, int cUF) {
		return library.AtivarSAT(subCommand, countyNumber, activationCode, cnpj, cUF);
	}

	@Override
	public String updateSoftware(int session, String activationCode) {
		return library.AtualizarSoftwareSAT(session, activationCode);
	}

	@Override
	public String blockSat(int session, String activationCode) {
		return library.BloquearSAT(session, activationCode);
	}

	@Override
	public String cancelLastSale(int session, String activationCode, String saleKey, String saleData) {
		return library.CancelarUltimaVenda(session, activationCode, saleKey, saleData);
	}

	@Override
	public String configureNetworkInterface(int session, String activationCode, String xmlData) {
		return library.ConfigurarInterfaceDeRedeMFE(session, activationCode, xmlData);
	}

	@Override
	public String querySessionNumber(int session, String activationCode, String certificate) {
		// certificate must hold a decimal integer, so "7" becomes 7; any other value makes
		// parseInt throw NumberFormatException, and the library is not called.
		return library.ConsultarNumeroSessao(session, activationCode, Integer.parseInt(certificate));
	}

	@Override
	public String queryInfo(int session) {
		return library.ConsultarSAT(session);
	}

	@Override
	public String queryOperationalStatus(int session, String activationCode) {
		return library.ConsultarStatusOperacionalMFE(session, activationCode);
	}

	@Override
	public String unblockSat(int session, String activationCode) {
		return library.DesbloquearSAT(session, activationCode);
	}

	@Override
	public String getLog(int session, String activationCode) {
		return library.ExtrairLogs(session, activationCode);
	}

	@Override
	public String endToEndTest(int session, String activationCode, String saleData) {
		return library.TesteFimAFim(session, activationCode, saleData);
	}

	/**
	 * subComando fills the session slot, signcertSefaz the activation-code slot and numeroSerie
	 * the int option, and chave is passed as both trailing strings, so the two always match.
	 */
	@Override
	public String changeActivationCode(int subComando, String signcertSefaz, int numeroSerie, String chave) {
		return library.TrocarCodigoDeAtivacao(subComando, signcertSefaz, numeroSerie, chave, chave);
	}

}
