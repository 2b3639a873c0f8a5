package sat.manufactor.mfe;

import sat.ChannelService;

public class MfeSatAdapter implements ChannelService {

	static IMFe library = IMFe.INSTANCE;

	@Override
	public String sale(int session, String activationCode, String saleData) {
		return library.EnviarDadosVenda(session, activationCode, saleData);

	}

	@Override
	public String cancelSale(int session, String activationCode, String saleData, String cpf) {
		return library.AssociarAssinatura(session, saleData, cpf);
	}

	@Override
	public String configureLan(int subCommand, String activationCode, int countyNumber, String cnpj, int cUF) {
		return library.AtivarSAT(subCommand, countyNumber, activationCode, cnpj, cUF);
	}

	@Override
	public String activate(int session, String activationCode) {
		return library.AtualizarSoftwareSAT(session, activationCode);
	}

	@Override
	public String queryLastSale(int session, String activationCode) {
		return library.BloquearSAT(session, activationCode);
	}

	@Override
	public String queryWithKeys(int session, String activationCode, String saleKey, String saleData) {
		return library.CancelarUltimaVenda(session, activationCode, saleKey, saleData);
	}

	@Override
	public String queryStatus(int session, String activationCode, String xmlData) {
		return library.ConfigurarInterfaceDeRedeMFE(session, activationCode, xmlData);
	}

	@Override
	public String configureSefaz(int session, String activationCode, String certificate) {
		return library.ConsultarNumeroSessao(session, activationCode, certificate);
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
	public String queryCfeInfo(int session, String activationCode) {
		return library.DesbloquearSAT(session, activationCode);
	}

	@Override
	public String getLog(int session, String activationCode) {
		return library.ExtrairLogs(session, activationCode);
	}

	@Override
	public String cancelLastSale(int session, String activationCode, String saleData) {
		return library.TesteFimAFim(session, activationCode, saleData);
	}

	@Override
	public String setupNetwork(int subComando, String signcertSefaz, int numeroSerie, String chave) {
		return library.TrocarCodigoDeAtivacao(subComando, signcertSefaz, chave, chave);
	}

}
