/*
 * Implements SatApi over the shared SSSat binding, forwarding each call and returning the reply
 * unchanged. The exception is updateSoftware, which answers with fixed text and never reaches the
 * library. Methods are synchronized on the adapter instance, so calls through one adapter are
 * serialized, while the static library field is shared by all instances.
 */
package sat.manufactor.sweda;

import sat.SatApi;

public class SwedaSatAdapter implements SatApi {

	/**
	 * Reading SSSat.INSTANCE here runs the native load when this class is initialized.
	 */
	static SSSat library = SSSat.INSTANCE;

	@Override
	public synchronized String sale(int session, String activationCode, String saleData) {
		return library.EnviarDadosVenda(session, activationCode, saleData);

	}

	@Override
	public synchronized String associateSignature(int session, String activationCode, String saleData, String cpf) {
		return library.AssociarAssinatura(session, activationCode, saleData, cpf);
	}

	/**
	 * The native call receives subCommand in its first int slot and countyNumber in its second,
	 * then activationCode, cnpj and cUF.
	 */
	@Override
	public synchronized String activateSat(int subCommand, String activationCode, int countyNumber, String cnpj, int cUF) {
		return library.AtivarSAT(subCommand, countyNumber, activationCode, cnpj, cUF);
	}

	/**
	 * Ignores session and activationCode and returns the same fixed message on every call, without
	 * touching the device.
	 */
	@Override
	public synchronized String updateSoftware(int session, String activationCode) {
		return "funcao nao disponivel";
	}

	@Override
	public synchronized String blockSat(int session, String activationCode) {
		return library.BloquearSAT(session, activationCode);
	}

	@Override
	public synchronized String cancelLastSale(int session, String activationCode, String key, String saleData) {
		return library.CancelarUltimaVenda(session, activationCode, key, saleData);
	}

	@Override
	public synchronized String configureNetworkInterface(int session, String activationCode, String xmlFileName) {
		return library.ConfigurarInterfaceDeRede(session, activationCode, xmlFileName);
	}

	/**
	 * certificate is parsed as a decimal int, so "3" gives 3, and a null or non-numeric value
	 * throws NumberFormatException before any native call.
	 */
	@Override
	public synchronized String querySessionNumber(int session, String activationCode, String certificate) {
		return library.ConsultarNumeroSessao(session, activationCode, Integer.parseInt(certificate));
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
	public synchronized String endToEndTest(int session, String activationCode, String saleData) {
		return library.TesteFimAFim(session, activationCode, saleData);
	}

	/**
	 * subComando, signcertSefaz and numeroSerie fill the session, activation-code and option
	 * slots, and novoCodigoAtivacao is sent as both trailing strings.
	 */
	@Override
	public synchronized String changeActivationCode(int subComando, String signcertSefaz, int numeroSerie, String novoCodigoAtivacao) {
		return library.TrocarCodigoDeAtivacao(subComando, signcertSefaz, numeroSerie, novoCodigoAtivacao, novoCodigoAtivacao);
	}

}
