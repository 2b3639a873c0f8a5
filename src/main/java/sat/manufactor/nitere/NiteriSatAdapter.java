package sat.manufactor.nitere;

import sat.ChannelService;

public class NiteriSatAdapter implements ChannelService {
	static NSat library = NSat.INSTANCE;

	@Override
	public synchronized String sale(int session, String activationCode, String saleData) {
		return library.EnviarDadosVenda(session, activationCode, saleData);
	}

	@Override
	public synchronized String cancelSale(int session, String activationCode, String saleData, String cpf) {
		return library.AssociarAssinatura(session, saleData, cpf);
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
	public synchronized String queryWithKeys(int session, String activationCode, String saleKey, String saleData) {
		return library.CancelarUltimaVenda(session, activationCode, saleKey, saleData);
	}

	@Override
	public synchronized String queryStatus(int session, String activationCode, String xmlData) {
		return library.ConfigurarInterfaceDeRede(session, activationCode, xmlData);
	}

	@Override
	public synchronized String configureSefaz(int session, String activationCode, String certificate) {
		return library.ConsultarNumeroSessao(session, activationCode, certificate);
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
	public synchronized String cancelLastSale(int session, String activationCode, String saleData) {
		return library.TesteFimAFim(session, activationCode, saleData);
	}

	@Override
	public synchronized String setupNetwork(int subComando, String signcertSefaz, int numeroSerie, String chave) {
		return library.TrocarCodigoDeAtivacao(subComando, signcertSefaz, chave, chave);
	}
}
