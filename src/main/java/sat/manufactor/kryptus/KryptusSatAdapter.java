package sat.manufactor.kryptus;

import sat.ChannelService;

public class KryptusSatAdapter implements ChannelService {

	static EasySat library = EasySat.INSTANCE;

	@Override
	public synchronized String sale(int session, String activationCode, String saleData) {
		return library.EnviarDadosVenda(session, activationCode, saleData);
	}

	@Override
	public synchronized String cancelSale(int session, String activationCode, String saleCode, String cpf) {
		return library.AssociarAssinatura(session, activationCode, saleCode, cpf);
	}

	@Override
	public synchronized String configureLan(int subCommand, String activationCode, int countyNumber, String cnpj, int cUF) {
		return library.AtivarSAT(subCommand, countyNumber, activationCode, cnpj, cUF);
	}

	@Override
	public synchronized String activate(int session, String activationCode) {
		return library.AtualizarSoftwareSAT(session, activationCode);

	}

	@Override
	public synchronized String queryLastSale(int session, String activationCode) {
		return library.BloquearSAT(session, activationCode);
	}

	@Override
	public synchronized String queryWithKeys(int session, String activationCode, String chave, String dadosCFCancelar) {
		return library.CancelarUltimaVenda(session, activationCode, chave, dadosCFCancelar);
	}

	@Override
	public synchronized String queryStatus(int session, String activationCode, String xmlConfiguration) {
		return library.ConfigurarInterfaceDeRede(session, activationCode, xmlConfiguration);
	}

	@Override
	public synchronized String configureSefaz(int session, String activationCode, String numSerie) {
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
	public synchronized String queryCfeInfo(int session, String activationCode) {
		return library.DesbloquearSAT(session, activationCode);
	}

	@Override
	public synchronized String getLog(int session, String activationCode) {
		return library.ExtrairLogs(session, activationCode);
	}

	@Override
	public synchronized String cancelLastSale(int session, String activationCode, String dadosVendaCancelar) {
		return library.TesteFimAFim(session, activationCode, dadosVendaCancelar);
	}

	@Override
	public synchronized String setupNetwork(int subComando, String signcertSefaz, int numeroSerie, String novoCodigoAtivacao) {
		return "";
	}

	

}
