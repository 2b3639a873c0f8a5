/*
 * Models a company's settings as read from JSON: identity and tax registration, QR code tokens,
 * justification texts, feature flags, NF-e configuration, and nested records for the technical
 * manager, software house, certificate, CNAE and document series. It also holds lists of
 * authorized XML parties and of additional-info entries. Plain getters and setters pair with each
 * field, and the four list getters create and store an empty list the first time they find null. A
 * trailing group of alias getters returns the same values under other names and adds no logic.
 * Primitive boolean flags read as false when their key is absent, and boxed Integer and Double
 * fields read as null.
 */
package core.company;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe para definir informações sobre a companhia
 */
public class Company implements JsonModel<Company> {

    @SerializedName("id")
    private Integer id;


    @SerializedName("razao_social")
    private String razaoSocial;


    @SerializedName("nome_fantasia")
    private String nomeFantasia;


    @SerializedName("cnpj")
    private String cnpj;
    

    @SerializedName("inscricao_estadual")
    private String inscricaoEstadual;

    /**
     * This is a primitive boolean: a missing key, or a JSON null, leaves it false, so absence
     * cannot be told apart from an explicit false.
     */
    @SerializedName("isenta_de_inscr_estadual")
    private boolean isentaDeInscrEstadual;

    @SerializedName("inscricao_municipal")
    private String inscricaoMunicipal;

    /**
     * This is a boxed Integer, null when the key is absent, so unlike the primitive flags it keeps
     * missing and zero apart.
     */
    @SerializedName("id_reg_especial_tributacao")
    private Integer idRegEspecialTributacao;

    /**
     * Kept as text, and getRegimeTributario returns this same value.
     */
    @SerializedName("codigo_regime_tributario")
    private String codigoRegimeTributario;

    @SerializedName("founding_date")
    private String foundingDate;

    /**
     * This is a boxed Double and is null when absent, so any arithmetic on it must check for null
     * first.
     */
    @SerializedName("percent_cred_sn")
    private Double percentCredSn;


    // Qrcode
    @SerializedName("qrcode_token")
    private String qrcodeToken;

    /**
     * Together with qrcodeToken, this is returned again by an alias: getCscId returns this field
     * and getCscToken returns qrcodeToken.
     */
    @SerializedName("qrcode_idtoken")
    private String qrcodeIdtoken;

    /**
     * The justification texts are stored verbatim. Only justContingencia has an alias,
     * getContingencyJustification.
     */
    @SerializedName("just_inutilizacao")
    private String justInutilizacao;

    @SerializedName("just_cancelamento")
    private String justCancelamento;

    @SerializedName("just_contingencia")
    private String justContingencia;


    // Flags
    @SerializedName("flg_permissao_contador")
    private boolean flgPermissaoContador;

    /**
     * Also returned by isNfeServiceTax.
     */
    @SerializedName("flg_service_tax_product")
    private boolean flgServiceTaxProduct;

    @SerializedName("flg_add_lot")
    private boolean flgAddLot;

    @SerializedName("flg_add_expiration_date")
    private boolean flgAddExpirationDate;

    @SerializedName("automatic_send_email")
    private boolean automaticSendEmail;

    // Configurações
    @SerializedName("conf_produto_servico")
    private String confProdutoServico;

    @SerializedName("conf_nota_fiscal")
    private String confNotaFiscal;

    /**
     * This single field feeds both getEnvironment and getSatType, so changing how it is read
     * changes both.
     */
    @SerializedName("conf_nfe_tpAmb")
    private String confNfeTpAmb;

    /**
     * The primitive flags in this configuration block default to false when missing from the JSON.
     */
    @SerializedName("conf_nfe_bc_rateio_pis")
    private boolean confNfeBcRateioPis;

    @SerializedName("conf_nfe_bc_rateio_cofins")
    private boolean confNfeBcRateioCofins;

    /**
     * Stored as text, not as a number; nothing here parses it.
     */
    @SerializedName("conf_nfe_decimais")
    private String confNfeDecimais;

    @SerializedName("conf_nfe_ipi_integra_icms_padrao")
    private boolean confNfeIpiIntegraIcmsPadrao;

    @SerializedName("conf_nfe_icms_consumidor_final_padrao")
    private boolean confNfeIcmsConsumidorFinalPadrao;


    @SerializedName("conf_nfe_contribuinte_icms")
    private String confNfeContribuinteIcms;

    
    /**
     * Also returned by getPresence.
     */
    @SerializedName("conf_nfe_ind_pres")
    private String confNfeIndPres;

    
    /**
     * getTechResponsibleSource returns this same reference, not a copy, so edits made through
     * either getter affect this Company.
     */
    @SerializedName("technical_manager")
    private CompanyData technicalManager;
    
    /**
     * Read from the software_house key; getDeveloper returns the same object.
     */
    @SerializedName("software_house")
    private SoftwareHouse softwareHouse;

    // XMLs autorizados
    @SerializedName("autorized_xmls")
    private List<DocumentNumber> autorizedXmls;

    // Informações adicionais
    @SerializedName("additional_info_nfes")
    private List<AdditionalInfo> additionalInfoNfes;

    /**
     * This NFC-e list is the one that getAdditionalInfos returns. The NF-e and NFS-e lists have no
     * alias.
     */
    @SerializedName("additional_info_nfces")
    private List<AdditionalInfo> additionalInfoNfces;

    @SerializedName("additional_info_nfses")
    private List<AdditionalInfo> additionalInfoNfses;

    /**
     * Null when the key is absent, and getCertificate does not create an instance.
     */
    @SerializedName("certificate")
    private Certificate certificate;

    @SerializedName("cnae")
    private Cnae cnae;

    // Series
    @SerializedName("serie_nfe")
    private Serie serieNfe;

    /**
     * Also returned by getNfceSettings.
     */
    @SerializedName("serie_nfce")
    private Serie serieNfce;

    @SerializedName("serie_nfse")
    private Serie serieNfse;

    @SerializedName("serie_dav")
    private Serie serieDav;

    @SerializedName("flg_nfe_sc")
    private boolean flgNfeSc;

    /**
     * Also read back through isSplitItems.
     */
    @SerializedName("flg_desconto_condicionado")
    private boolean flgDescontoCondicionado;

    @SerializedName("uf_pag")
    private String ufPag;

    @SerializedName("cnpj_pag")
    private String cnpjPag;

    @SerializedName("cnpj_receb")
    private String cnpjReceb;

    /**
     * Kept as raw text; nothing in this class checks it.
     */
    @SerializedName("deleted_at")
    private String deletedAt;

    
    /*
    |--------------------------------------------------
    | Getters e Setters
    |--------------------------------------------------
     */


	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getRazaoSocial() {
		return razaoSocial;
	}

	public void setRazaoSocial(String razaoSocial) {
		this.razaoSocial = razaoSocial;
	}

	public String getNomeFantasia() {
		return nomeFantasia;
	}

	public void setNomeFantasia(String nomeFantasia) {
		this.nomeFantasia = nomeFantasia;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getInscricaoEstadual() {
		return inscricaoEstadual;
	}

	public void setInscricaoEstadual(String inscricaoEstadual) {
		this.inscricaoEstadual = inscricaoEstadual;
	}

	public boolean isIsentaDeInscrEstadual() {
		return isentaDeInscrEstadual;
	}

	public void setIsentaDeInscrEstadual(boolean isentaDeInscrEstadual) {
		this.isentaDeInscrEstadual = isentaDeInscrEstadual;
	}

	public String getInscricaoMunicipal() {
		return inscricaoMunicipal;
	}

	public void setInscricaoMunicipal(String inscricaoMunicipal) {
		this.inscricaoMunicipal = inscricaoMunicipal;
	}

	public Integer getIdRegEspecialTributacao() {
		return idRegEspecialTributacao;
	}

	public void setIdRegEspecialTributacao(Integer idRegEspecialTributacao) {
		this.idRegEspecialTributacao = idRegEspecialTributacao;
	}

	public String getCodigoRegimeTributario() {
		return codigoRegimeTributario;
	}

	public void setCodigoRegimeTributario(String codigoRegimeTributario) {
		this.codigoRegimeTributario = codigoRegimeTributario;
	}

	public String getFoundingDate() {
		return foundingDate;
	}

	public void setFoundingDate(String foundingDate) {
		this.foundingDate = foundingDate;
	}

	public Double getPercentCredSn() {
		return percentCredSn;
	}

	public void setPercentCredSn(Double percentCredSn) {
		this.percentCredSn = percentCredSn;
	}

	public String getQrcodeToken() {
		return qrcodeToken;
	}

	public void setQrcodeToken(String qrcodeToken) {
		this.qrcodeToken = qrcodeToken;
	}

	public String getQrcodeIdtoken() {
		return qrcodeIdtoken;
	}

	public void setQrcodeIdtoken(String qrcodeIdtoken) {
		this.qrcodeIdtoken = qrcodeIdtoken;
	}

	public String getJustInutilizacao() {
		return justInutilizacao;
	}

	public void setJustInutilizacao(String justInutilizacao) {
		this.justInutilizacao = justInutilizacao;
	}

	public String getJustCancelamento() {
		return justCancelamento;
	}

	public void setJustCancelamento(String justCancelamento) {
		this.justCancelamento = justCancelamento;
	}

	public String getJustContingencia() {
		return justContingencia;
	}

	public void setJustContingencia(String justContingencia) {
		this.justContingencia = justContingencia;
	}

	public boolean isFlgPermissaoContador() {
		return flgPermissaoContador;
	}

	public void setFlgPermissaoContador(boolean flgPermissaoContador) {
		this.flgPermissaoContador = flgPermissaoContador;
	}

	public boolean isFlgServiceTaxProduct() {
		return flgServiceTaxProduct;
	}

	public void setFlgServiceTaxProduct(boolean flgServiceTaxProduct) {
		this.flgServiceTaxProduct = flgServiceTaxProduct;
	}

	public boolean isFlgAddLot() {
		return flgAddLot;
	}

	public void setFlgAddLot(boolean flgAddLot) {
		this.flgAddLot = flgAddLot;
	}

	public boolean isFlgAddExpirationDate() {
		return flgAddExpirationDate;
	}

	public void setFlgAddExpirationDate(boolean flgAddExpirationDate) {
		this.flgAddExpirationDate = flgAddExpirationDate;
	}

	public boolean isAutomaticSendEmail() {
		return automaticSendEmail;
	}

	public void setAutomaticSendEmail(boolean automaticSendEmail) {
		this.automaticSendEmail = automaticSendEmail;
	}

	public String getConfProdutoServico() {
		return confProdutoServico;
	}

	public void setConfProdutoServico(String confProdutoServico) {
		this.confProdutoServico = confProdutoServico;
	}

	public String getConfNotaFiscal() {
		return confNotaFiscal;
	}

	public void setConfNotaFiscal(String confNotaFiscal) {
		this.confNotaFiscal = confNotaFiscal;
	}

	public String getConfNfeTpAmb() {
		return confNfeTpAmb;
	}

	public void setConfNfeTpAmb(String confNfeTpAmb) {
		this.confNfeTpAmb = confNfeTpAmb;
	}

	public boolean isConfNfeBcRateioPis() {
		return confNfeBcRateioPis;
	}

	public void setConfNfeBcRateioPis(boolean confNfeBcRateioPis) {
		this.confNfeBcRateioPis = confNfeBcRateioPis;
	}

	public boolean isConfNfeBcRateioCofins() {
		return confNfeBcRateioCofins;
	}

	public void setConfNfeBcRateioCofins(boolean confNfeBcRateioCofins) {
		this.confNfeBcRateioCofins = confNfeBcRateioCofins;
	}

	public String getConfNfeDecimais() {
		return confNfeDecimais;
	}

	public void setConfNfeDecimais(String confNfeDecimais) {
		this.confNfeDecimais = confNfeDecimais;
	}

	public boolean isConfNfeIpiIntegraIcmsPadrao() {
		return confNfeIpiIntegraIcmsPadrao;
	}

	public void setConfNfeIpiIntegraIcmsPadrao(boolean confNfeIpiIntegraIcmsPadrao) {
		this.confNfeIpiIntegraIcmsPadrao = confNfeIpiIntegraIcmsPadrao;
	}

	public boolean isConfNfeIcmsConsumidorFinalPadrao() {
		return confNfeIcmsConsumidorFinalPadrao;
	}

	public void setConfNfeIcmsConsumidorFinalPadrao(boolean confNfeIcmsConsumidorFinalPadrao) {
		this.confNfeIcmsConsumidorFinalPadrao = confNfeIcmsConsumidorFinalPadrao;
	}

	public String getConfNfeContribuinteIcms() {
		return confNfeContribuinteIcms;
	}

	public void setConfNfeContribuinteIcms(String confNfeContribuinteIcms) {
		this.confNfeContribuinteIcms = confNfeContribuinteIcms;
	}

	public String getConfNfeIndPres() {
		return confNfeIndPres;
	}

	public void setConfNfeIndPres(String confNfeIndPres) {
		this.confNfeIndPres = confNfeIndPres;
	}

	public CompanyData getTechnicalManager() {
		return technicalManager;
	}

	public void setTechnicalManager(CompanyData technicalManager) {
		this.technicalManager = technicalManager;
	}

	public SoftwareHouse getSoftwareHouse() {
		return softwareHouse;
	}

	public void setSoftwareHouse(SoftwareHouse softwareHouse) {
		this.softwareHouse = softwareHouse;
	}

	public List<DocumentNumber> getAutorizedXmls() {
		// A null list is replaced by a new empty ArrayList and stored, so callers get a non-null
		// list, and additions made to it stay in this object. A list passed to setAutorizedXmls is
		// returned as it is.
		if(autorizedXmls == null) autorizedXmls = new ArrayList<DocumentNumber>();
		return autorizedXmls;
	}

	public void setAutorizedXmls(List<DocumentNumber> autorizedXmls) {
		// Accepts null; the next getter call then stores a fresh empty list.
		this.autorizedXmls = autorizedXmls;
	}

	public List<AdditionalInfo> getAdditionalInfoNfes() {
		// Uses the same lazy creation as getAutorizedXmls: the first read of a null list stores an
		// empty one.
		if(additionalInfoNfes == null) additionalInfoNfes = new ArrayList<AdditionalInfo>();
		return additionalInfoNfes;
	}

	public void setAdditionalInfoNfes(List<AdditionalInfo> additionalInfoNfes) {
		this.additionalInfoNfes = additionalInfoNfes;
	}

	public List<AdditionalInfo> getAdditionalInfoNfces() {
		// Uses the same lazy creation. This list is also what getAdditionalInfos returns.
		if(additionalInfoNfces == null) additionalInfoNfces = new ArrayList<AdditionalInfo>();
		return additionalInfoNfces;
	}

	public void setAdditionalInfoNfces(List<AdditionalInfo> additionalInfoNfces) {
		this.additionalInfoNfces = additionalInfoNfces;
	}

	public List<AdditionalInfo> getAdditionalInfoNfses() {
		// Uses the same lazy creation, so a missing additional_info_nfses key yields an empty list
		// instead of null.
		if(additionalInfoNfses == null) additionalInfoNfses = new ArrayList<AdditionalInfo>();
		return additionalInfoNfses;
	}

	public void setAdditionalInfoNfses(List<AdditionalInfo> additionalInfoNfses) {
		this.additionalInfoNfses = additionalInfoNfses;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(Certificate certificate) {
		this.certificate = certificate;
	}

	public Cnae getCnae() {
		return cnae;
	}

	public void setCnae(Cnae cnae) {
		this.cnae = cnae;
	}

	public Serie getSerieNfe() {
		return serieNfe;
	}

	public void setSerieNfe(Serie serieNfe) {
		this.serieNfe = serieNfe;
	}

	public Serie getSerieNfce() {
		return serieNfce;
	}

	public void setSerieNfce(Serie serieNfce) {
		this.serieNfce = serieNfce;
	}

	public Serie getSerieNfse() {
		return serieNfse;
	}

	public void setSerieNfse(Serie serieNfse) {
		this.serieNfse = serieNfse;
	}

	public Serie getSerieDav() {
		return serieDav;
	}

	public void setSerieDav(Serie serieDav) {
		this.serieDav = serieDav;
	}

	public boolean isFlgNfeSc() {
		return flgNfeSc;
	}

	public void setFlgNfeSc(boolean flgNfeSc) {
		this.flgNfeSc = flgNfeSc;
	}

	public boolean isFlgDescontoCondicionado() {
		return flgDescontoCondicionado;
	}

	public void setFlgDescontoCondicionado(boolean flgDescontoCondicionado) {
		this.flgDescontoCondicionado = flgDescontoCondicionado;
	}

	public String getUfPag() {
		return ufPag;
	}

	public void setUfPag(String ufPag) {
		this.ufPag = ufPag;
	}

	public String getCnpjPag() {
		return cnpjPag;
	}

	public void setCnpjPag(String cnpjPag) {
		this.cnpjPag = cnpjPag;
	}

	public String getCnpjReceb() {
		return cnpjReceb;
	}

	public void setCnpjReceb(String cnpjReceb) {
		this.cnpjReceb = cnpjReceb;
	}

	public String getDeletedAt() {
		return deletedAt;
	}

	public void setDeletedAt(String deletedAt) {
		this.deletedAt = deletedAt;
	}
    
	// Nomes usados pelos emissores de NFC-e e SAT

	public String getName() {
		// Each alias below forwards to the matching getter, so it returns null exactly when that
		// getter does.
		return getRazaoSocial();
	}

	public String getTradeName() {
		return getNomeFantasia();
	}

	public String getIe() {
		return getInscricaoEstadual();
	}

	public String getIm() {
		return getInscricaoMunicipal();
	}

	public String getRegimeTributario() {
		return getCodigoRegimeTributario();
	}

	public String getEnvironment() {
		// getEnvironment and getSatType both forward to getConfNfeTpAmb, so the two can never
		// differ.
		return getConfNfeTpAmb();
	}

	// Ambiente do SAT: o mesmo tpAmb da empresa (2 = homologação)
	public String getSatType() {
		return getConfNfeTpAmb();
	}

	public String getPresence() {
		return getConfNfeIndPres();
	}

	public String getCscToken() {
		return getQrcodeToken();
	}

	public String getCscId() {
		return getQrcodeIdtoken();
	}

	public String getContingencyJustification() {
		return getJustContingencia();
	}

	// Desconto condicionado não reduz a base de cálculo dos itens
	public boolean isSplitItems() {
		// Returns flgDescontoCondicionado unchanged: true when the flag is set, and false when it
		// is absent.
		return isFlgDescontoCondicionado();
	}

	public boolean isNfeServiceTax() {
		return isFlgServiceTaxProduct();
	}

	public CompanyData getTechResponsibleSource() {
		// Returns the technicalManager reference itself.
		return getTechnicalManager();
	}

	public SoftwareHouse getDeveloper() {
		return getSoftwareHouse();
	}

	public Serie getNfceSettings() {
		return getSerieNfce();
	}

	public List<DocumentNumber> getAuthorizedXmls() {
		// Forwards to getAutorizedXmls, so it also stores an empty list when the field is null.
		return getAutorizedXmls();
	}

	public List<AdditionalInfo> getAdditionalInfos() {
		// Returns only the NFC-e list, lazily created. NF-e and NFS-e entries are not included,
		// and entries are not filtered by AdditionalInfo.isEnabled here.
		return getAdditionalInfoNfces();
	}
}
