/*
 * Catalogs the background jobs the application knows about, one constant per job. Each constant
 * carries three values: the fully qualified name of its job class as a plain string, a Portuguese
 * label, and an on/off flag. All three are fixed when the constant is built and are read only
 * through the getters, so the enum holds no mutable state. Nothing here loads, checks or runs the
 * named classes. Heading comments group the entries by business area; tap-provider jobs point into
 * core.tap packages and every other entry points into core.jobs.api.
 */
package core.enums;

/**
 * Declaration order fixes ordinal() and the order returned by values(). Inserting a constant
 * between others changes the ordinal of every constant after it, while appending one at the end
 * leaves existing ordinals as they were.
 */
public enum BackgroundJob {
	// JOBS RELACIONADOS A CREDIÁRIO E CONSIGNADO
	BILLS_COLLECTION_NOTE_DOC("core.jobs.api.BillsCollectionNoteDocJob", "Busca de PDF de Crediário", false),
	/**
	 * Arguments follow the constructor's order: class name, then description, then enabled flag.
	 * Because the first two are both String, swapping them would still compile and would silently
	 * store the label as the class name.
	 */
	CONSIGNED_CONCLUDED("core.jobs.api.ConsignedConcludedJob", "Finalização de Consignado", false),
	CONSIGNED_INDEX("core.jobs.api.ConsignedIndexJob", "Listagem de Consignados", false),
	/**
	 * The class name is held as text, so the compiler does not catch a typo or a renamed job class
	 * here. The mismatch only shows up when some code actually uses the string.
	 */
	CONSIGNED_NOTE("core.jobs.api.ConsignedNoteJob", "Busca de PDF de Consignado", false),

	// JOBS RELACIONADOS A CONSUMO
	CONSUMPTION_STORE("core.jobs.api.ConsumptionStoreJob", "Envio de Consumo Pendente", false),

	// JOBS RELACIONADOS A CRÉDITO EM LOJA DE CLIENTE
	CUSTOMER_CREDIT_HISTORY_INDEX("core.jobs.api.CustomerCreditHistoryIndexJob", "Histórico de Crédito em Loja",
			false),
	/**
	 * This description is the same text as SALE_CUSTOMER_CREDIT_STORE's. Descriptions are
	 * therefore not unique and cannot replace the constant when identifying an entry.
	 */
	CUSTOMER_CREDIT_STORE("core.jobs.api.CustomerCreditStoreJob", "Inclusão de Crédito em Loja", true),

	// JOBS RELACIONADOS A CLIENTES
	CUSTOMER_INDEX("core.jobs.api.CustomerIndexJob", "Listagem de Clientes", true),
	CUSTOMER_SERVICE("core.jobs.api.CustomerServiceJob", "Envio de Comanda", true),
	CUSTOMER_STORE("core.jobs.api.CustomerStoreJob", "Cadastro de Cliente", true),
	/**
	 * Entries inside one business group mix true and false flags, as CUSTOMER_SYNC does among the
	 * enabled customer jobs. The flag is set per job, not per group.
	 */
	CUSTOMER_SYNC("core.jobs.api.CustomerSyncJob", "Sincriniza\u00E7\u00E3o de Cliente", false),
	/**
	 * The Java compiler replaces Unicode escapes like these before the source is parsed.
	 * getDescription() therefore returns the accented characters, just as it does for entries that
	 * spell them out directly.
	 */
	CUSTOMER_UPDATE("core.jobs.api.CustomerUpdateJob", "Atualiza\u00E7\u00E3o de Cliente", true),

	// JOBS RELACIONADOS A DEVOLUÇÃO
	DEVOLUTION_STORE("core.jobs.api.DevolutionStoreJob", "Envio de Devolu\u00E7\u00E3o", true),

	// JOBS RELACIONADOS A CREDIÁRIO
	INCOME_INDEX("core.jobs.api.IncomeIndexJob", "Listagem de Contas a Receber", false),
	INCOME_RECEIVE("core.jobs.api.IncomeReceiveJob", "Recebimento de Crediário", false),

	// JOBS RELACIONADOS A TRANSAÇÕES INTEGRADAS
	INTEGRATION_TRANSACTION_REMOVE("core.jobs.api.IntegrationTransactionRemoveJob", "Cancelamento de Transação Integrada", true),
	/**
	 * The heading comments group entries for readers only. The enum has no field recording a
	 * constant's group, so grouping cannot be queried at run time.
	 */
	INTEGRATION_SALE_NOTIFY("core.jobs.api.IntegrationSaleNotifyJob", "Notificação de venda para integração", true),

	// JOBS RELACIONADOS A KDS
	KDS_STORE("core.jobs.api.KdsStoreJob", "Envio de Pedido KDS", true),
	KDS_UPDATE("core.jobs.api.KdsUpdateJob", "Atualiza\u00E7\u00E3o de Pedido KDS", true),

	// JOBS RELACIONADOS A LABELS
	LABEL_DESTROY("core.jobs.api.LabelDestroyJob", "Exclus\u00E3o de Configura\u00E7\u00F5es de Etiqueta", true),
	LABEL_STORE("core.jobs.api.LabelStoreJob", "Cria\u00E7\u00E3o de Configura\u00E7\u00F5es de Etiqueta", true),
	LABEL_UPDATE("core.jobs.api.LabelUpdateJob", "Atualiza\u00E7\u00E3o de Configura\u00E7\u00F5es de Etiqueta", true),

	// JOBS RELACIONADOS A LOCKED QUEUE
	LOCKED_QUEUE("core.jobs.api.LockedQueueJob", "Envio de Travamento de Fila", false),

	// JOBS RELACIONADOS A SANGRIA E REFORÇO DE CAIXA
	PICK_CHANGE_STORE("core.jobs.api.PickChangeStoreJob", "Envio de Sangria/Reforço de Caixa", true),

	// JOBS RELACIONADOS A PONTO DE VENDA
	POINT_OF_SALES_UPDATE("core.jobs.api.PointOfSalesUpdateJob", "Atualiza\u00E7\u00E3o de Configura\u00E7\u00F5es de Ponto de Venda", true),

	// JOBS RELACIONADOS AO STATUS DE PDV
	POS_STATUS_STORE("core.jobs.api.PosStatusStoreJob", "Abertura de Caixa", true),
	/**
	 * Descriptions are free text and do not have to mirror the constant name, as this
	 * opening/closing pair shows. A label can change without any constant being renamed.
	 */
	POS_STATUS_UPDATE("core.jobs.api.PosStatusUpdateJob", "Fechamento de Caixa", true),

	// JOBS RELACIONADOS A PONTOS DE IMPRESSÃO
	PRINT_POINT_STORE("core.jobs.api.PrintPointStoreJob", "Cadastro de ponto de impress\u00E3o", true),
	PRINT_POINT_UPDATE("core.jobs.api.PrintPointUpdateJob", "Atualiza\u00E7\u00E3o de ponto de impress\u00E3o", true),

	// JOBS RELACIONADOS A NOTA PROMISSORIA
	PROMISSORY_NOTE_DOC("core.jobs.api.PromissoryNoteDocJob", "Busca de PDF de Nota promiss\u00F3ria", false),

	// JOBS RELACIONADOS A PROMOÇÃO
	PROMOTION_VALIDATION("core.jobs.api.PromotionValidationJob", "Valida\u00E7\u00E3o de Promo\u00E7\u00E3o", false),

	// JOBS RELACIONADOS AO TOTEM
	RECEIVE_SALE_TOTEM("core.jobs.api.ReceiveSaleTotemJob", "Recebimento de Venda Totem", true),

	// JOBS RELACIONADOS A VENDA/CARRINHO ABANDONADO
	SALE_ABANDON_STORE("core.jobs.api.SaleAbandonStoreJob", "Envio de Abandono de Venda", true),

	// JOBS RELACIONADOS A CRÉDITO
	SALE_CUSTOMER_CREDIT_STORE("core.jobs.api.SaleCustomerCreditStoreJob", "Inclusão de Crédito em Loja", true),

	// JOBS RELACIONADOS A CANCELAMENTO DE VENDAS
	SALE_DESTROY("core.jobs.api.SaleDestroyJob", "Cancelamento de Venda", true),

	// JOBS RELACIONADOS A NOTA FISCAL
	SALE_INVOICE("core.jobs.api.SaleInvoiceJob", "Busca/Geração de nota fiscal online", false),
	SALE_INVOICE_OFFLINE_STORE("core.jobs.api.SaleInvoiceOfflineStoreJob", "Envio de Nota fiscal offline", true),
	SALE_INVOICE_SAT_OFFLINE_DESTROY("core.jobs.api.SaleInvoiceSatOfflineDestroyJob", "Cancelamento de CFe", true),
	SALE_INVOICE_SAT_OFFLINE("core.jobs.api.SaleInvoiceSatOfflineJob", "Envio de CFe", true),
	SALE_LOG_STORE("core.jobs.api.SaleLogStoreJob", "Log de Envio de Venda", true),

	// JOBS RELACIONADOS A VENDA ONLINE
	SALE_ONLINE_INDEX("core.jobs.api.SaleOnlineIndexJob", "Listagem de Vendas da Nuvem", false),
	SALE_ONLINE_SHOW("core.jobs.api.SaleOnlineShowJob", "Busca de Venda na Nuvem", false),

	// JOBS RELACIONADOS A PEDIDOS
	SALE_ORDER_IMPORT("core.jobs.api.SaleOrderImportJob", "Conversão de Peddio em Venda", false),

	// JOBS RELACIONADOS A VENDAS
	SALE_SEND_INVOICE("core.jobs.api.SaleSendInvoiceJob", "Envio de Nota fiscal", true),
	SALE_STORE("core.jobs.api.SaleStoreJob", "Inclusão de Venda", true),
	SALE_UPDATE("core.jobs.api.SaleUpdateJob", "Atualiza\u00E7\u00E3o de Venda", true),

	// JOBS RELACIONADOS A SAT
	SAT_SIGNATURE_GET("core.jobs.api.SatSignatureGetJob", "Busca de Assinatura para Equipamento SAT", false),
	SAT_STORE("core.jobs.api.SatStoreJob", "Cadastro de Equipamento SAT", false),
	SAT_UPDATE("core.jobs.api.SatUpdateJob", "Atualiza\u00E7\u00E3o de Equipamento SAT", false),
	/**
	 * Within the SAT group only this status-log entry is enabled; the three equipment entries
	 * above it are declared false.
	 */
	STATUS_SAT_LOG("core.jobs.api.StatusSatLogJob", "Log de status Equipamento SAT", true),

	// JOBS RELACIONADOS A CONTA
	ACCOUNT_ACCESS_LOG("core.jobs.api.AccountAccessJob", "Log de Acesso Conta", true),

	// JOBS RELACIONADOS A SALDO EM ESTOQUE
	STORE_BALANCE_UPDATE("core.jobs.api.StockBalanceUpdateJob", "Busca de Saldo em Estoque", true),

	// JOBS RELACIONADOS A NOTIFICAÇÕES DE SINCRONIZAÇÃO
	SYNC_NOTIFICATION("core.jobs.api.SyncNotificationJob", "Sincronização de Notificações", true),

	// JOBS RELACIONADOS A VENDA COM INTEGRAÇÃO COM VOUCHER DE FIDELIDADE
	WITHDRAW_VOUCHER("core.jobs.api.WithdrawVoucherJob", "Confirmação de Venda com voucher na integração com Filidelidade", false),

	// JOBS RELACIONADOS A NOTAS FISCAIS
	SALE_INVOICE_OFFLINE("core.jobs.api.SaleInvoiceOfflineJob", "Verifição de Nota fiscal offline", true),

	// JOBS RELACIONADOS AO CERTIFICADO DIGITAL
	CERTIFICATE_UPDATE("core.jobs.api.CertificateUpdateJob", "Atualização de Certificado", false),

	// JOBS RELACIONADOS AO TAP BEERPASS 
	BEERPASS_ADD_CREDIT("core.tap.beerpass.jobs.BeerpassAddCreditJob", "Adição de Crédito BeerPass", false),
	/**
	 * Like the entry just above, every constant from here to the end of the enum names a class in
	 * a core.tap.<provider>.jobs package and is declared with enabled set to false.
	 */
	BEERPASS_CONFIRM_CONSUMPTION("core.tap.beerpass.jobs.BeerpassConfirmConsumptioJob", "Confirmar Consumo Pendente BeerPass", false),
	BEERPASS_CONSUMPTION_NO_SYNC_INDEX("core.tap.beerpass.jobs.BeerpassConsumptionNoSyncIndexJob", "Listagem de Consumos não Sincronizados BeerPass", false),
	BEERPASS_CUSTOMER_BALANCE_INDEX("core.tap.beerpass.jobs.BeerpassCustomerBalanceIndexJob", "Busca de Saldo de Cliente BeerPass", false),
	BEERPASS_CUSTOMER_HISTORY_INDEX("core.tap.beerpass.jobs.BeerpassCustomerHistoryIndexJob", "Listagem de Historico de Cliente BeerPass", false),
	BEERPASS_CUSTOMER_NO_SYNC_INDEX("core.tap.beerpass.jobs.BeerpassCustomerNoSyncIndexJob", "Busca de Clientes não Sincronizados BeerPass", false),
	BEERPASS_DESTROY_SALE("core.tap.beerpass.jobs.BeerpassDestroySaleJob", "Exclusão de Venda BeerPass", false),
	BEERPASS_GET_ALL_CUSTOMERS("core.tap.beerpass.jobs.BeerpassGetAllCustomersJob", "Listagem de Todos os Clientes BeerPass", false),
	BEERPASS_GET_LIMIT_CREDIT("core.tap.beerpass.jobs.BeerpassGetLimitCreditJob", "Busca de limites de Saldo BeerPass", false),
	BEERPASS_REMOVE_CREDIT("core.tap.beerpass.jobs.BeerpassRemoveCreditJob", "Remoção de Saldo de Cliente BeerPass", false),
	BEERPASS_SEARCH_CONSUMPTION("core.tap.beerpass.jobs.BeerpassSearchConsumptionJob", "Busca de Consumos não sincronizados BeerPass", false),
	BEERPASS_STORE_CUSTOMER("core.tap.beerpass.jobs.BeerpassStoreCustomerJob", "Cadastro de Cliente BeerPass", false),
	BEERPASS_STORE_SALE("core.tap.beerpass.jobs.BeerpassStoreSaleJob", "Inclusão de Venda BeerPass", false),
	BEERPASS_SYNC_CUSTOMER("core.tap.beerpass.jobs.BeerpassSyncCustumerJob", "Sincronização de Cliente BeerPass", false),
	BEERPASS_UPDATE_CUSTOMER("core.tap.beerpass.jobs.BeerpassUpdateCustomerJob", "Atualização de Cliente BeerPass", false),
	
	// JOBS RELACIONADOS AO TAP ITAP 
	ITAP_ADD_CREDIT("core.tap.itap.jobs.ITapAddCreditJob", "Adição de Crédito ITap", false),
	/**
	 * The tap-provider groups repeat a similar set of operations, but not an identical one: this
	 * group has no GET_LIMIT_CREDIT entry, while the BeerPass and Mytapp groups do. One provider
	 * having a constant does not mean another provider has the matching one.
	 */
	ITAP_CONFIRM_CONSUMPTION("core.tap.itap.jobs.ITapConfirmConsumptionJob", "Confirmar Consumo Pendente ITap", false),
	ITAP_CONSUMPTION_NO_SYNC_INDEX("core.tap.itap.jobs.ITapConsumptionNoSyncIndexJob", "Listagem de Consumos não Sincronizados ITap", false),
	ITAP_CUSTOMER_BALANCE_INDEX("core.tap.itap.jobs.ITapCustomerBalanceIndexJob", "Busca de Saldo de Cliente ITap", false),
	ITAP_CUSTOMER_HISTORY_INDEX("core.tap.itap.jobs.ITapCustomerHistoryIndexJob", "Listagem de Historico de Cliente ITap", false),
	ITAP_CUSTOMER_NO_SYNC_INDEX("core.tap.itap.jobs.ITapCustomerNoSyncIndexJob", "Busca de Clientes não Sincronizados ITap", false),
	ITAP_DESTROY_SALE("core.tap.itap.jobs.ITapDestroySaleJob", "Exclusão de Venda ITap", false),
	ITAP_GET_ALL_CUSTOMERS("core.tap.itap.jobs.ITapGetAllCustomersJob", "Listagem de Todos os Clientes ITap", false),
	ITAP_REMOVE_CREDIT("core.tap.itap.jobs.ITapRemoveCreditJob", "Remoção de Saldo de Cliente ITap", false),
	ITAP_SEARCH_CONSUMPTION("core.tap.itap.jobs.ITapSearchConsumptionJob", "Busca de Consumos não sincronizados ITap", false),
	ITAP_STORE_CUSTOMER("core.tap.itap.jobs.ITapStoreCustomerJob", "Cadastro de Cliente ITap", false),
	ITAP_STORE_SALE("core.tap.itap.jobs.ITapStoreSaleJob", "Inclusão de Venda ITap", false),
	ITAP_SYNC_CUSTOMER("core.tap.itap.jobs.ITapSyncCustumerJob", "Sincronização de Cliente ITap", false),
	ITAP_UPDATE_CUSTOMER("core.tap.itap.jobs.ITapUpdateCustomerJob", "Atualização de Cliente ITap", false),

	// JOBS RELACIONADOS AO TAP MYTAPP
	MYTAPP_ADD_CREDIT("core.tap.mytapp.jobs.MytappAddCreditJob", "Adição de Crédito Mytapp", false),
	MYTAPP_CONFIRM_CONSUMPTION("core.tap.mytapp.jobs.MytappConfirmConsumptionJob", "Confirmar Consumo Pendente Mytapp", false),
	MYTAPP_CONSUMPTION_NO_SYNC_INDEX("core.tap.mytapp.jobs.MytappConsumptionNoSyncIndexJob", "Listagem de Consumos não Sincronizados Mytapp", false),
	MYTAPP_CUSTOMER_BALANCE_INDEX("core.tap.mytapp.jobs.MytappCustomerBalanceIndexJob", "Busca de Saldo de Cliente Mytapp", false),
	MYTAPP_CUSTOMER_HISTORY_INDEX("core.tap.mytapp.jobs.MytappCustomerHistoryIndexJob", "Listagem de Historico de Cliente Mytapp", false),
	MYTAPP_CUSTOMER_NO_SYNC_INDEX("core.tap.mytapp.jobs.MytappCustomerNoSyncIndexJob", "Busca de Clientes não Sincronizados Mytapp", false),
	MYTAPP_DESTROY_SALE("core.tap.mytapp.jobs.MytappDestroySaleJob", "Exclusão de Venda Mytapp", false),
	MYTAPP_GET_ALL_CUSTOMERS("core.tap.mytapp.jobs.MytappGetAllCustomersJob", "Listagem de Todos os Clientes Mytapp", false),
	MYTAPP_GET_LIMIT_CREDIT("core.tap.mytapp.jobs.MytappGetLimitCreditJob", "Busca de limites de Saldo Mytapp", false),
	MYTAPP_REMOVE_CREDIT("core.tap.mytapp.jobs.MytappRemoveCreditJob", "Remoção de Saldo de Cliente Mytapp", false),
	MYTAPP_SEARCH_CONSUMPTION("core.tap.mytapp.jobs.MytappSearchConsumptionJob", "Busca de Consumos não sincronizados Mytapp", false),
	MYTAPP_STORE_CUSTOMER("core.tap.mytapp.jobs.MytappStoreCustomerJob", "Cadastro de Cliente Mytapp", false),
	/**
	 * This discount entry has no counterpart in any other tap-provider group.
	 */
	MYTAPP_STORE_DISCOUNT_CONSUMPTION("core.tap.mytapp.jobs.MytappStoreDiscountConsumptionJob", "Inclusão de Desconto Mytapp", false),
	MYTAPP_STORE_SALE("core.tap.mytapp.jobs.MytappStoreSaleJob", "Inclusão de Venda Mytapp", false),
	MYTAPP_SYNC_CUSTOMER("core.tap.mytapp.jobs.MytappSyncCustumerJob", "Sincronização de Cliente Mytapp", false),
	MYTAPP_UPDATE_CUSTOMER("core.tap.mytapp.jobs.MytappUpdateCustomerJob", "Atualização de Cliente Mytapp", false),

	// JOBS RELACIONADOS AO TAP EASYCHOPP
	EASYCHOPP_ADD_CREDIT("core.tap.easychopp.jobs.EasyChoppAddCreditJob", "Adição de Crédito Easychopp", false),
	/**
	 * The Easychopp group uses its own operation names, such as ADD_TAG, DROP_ and
	 * GET_CUSTOMER_CREDIT, instead of the suffixes used by the other providers. Lookups by pattern
	 * across providers will not line up.
	 */
	EASYCHOPP_ADD_TAG("core.tap.easychopp.jobs.EasyChoppAddTagJob", "Inclusão de RFID Easychopp", false),
	EASYCHOPP_CONFIRM_SALE("core.tap.easychopp.jobs.EasyChoppConfirmSaleJob", "Sincronização de Consumos Easychopp", false),
	EASYCHOPP_CONSUMPTION_NO_SYNC_INDEX("core.tap.easychopp.jobs.EasyChoppConsumptionNoSyncIndexJob", "Listagem de Consumos não Sincronizados Easychopp", false),
	EASYCHOPP_CONSUMPTION_NO_SYNC_SEARCH("core.tap.easychopp.jobs.EasyChoppConsumptionNoSyncSearchJob", "Busca de Consumos não Sincronizados Easychopp", false),
	EASYCHOPP_CUSTOMER_HISTORY_INDEX("core.tap.easychopp.jobs.EasyChoppCustomerHistoryIndexJob", "Listagem de Historico de Cliente Easychopp", false),
	EASYCHOPP_CUSTOMER_INDEX("core.tap.easychopp.jobs.EasyChoppCustomerIndexJob", "Listagem de Clientes Easychopp", false),
	EASYCHOPP_DROP_CONSUMPTION("core.tap.easychopp.jobs.EasyChoppDropConsumptionJob", "Exclusão de Consumo Easychopp", false),
	EASYCHOPP_DROP_ITEMS("core.tap.easychopp.jobs.EasychoppDropItemsJob", "Exclusão de Itens do Consumo Easychopp", false),
	EASYCHOPP_DROP_SALE("core.tap.easychopp.jobs.EasyChoppDropSaleJob", "Exclusão de Venda Easychopp", false),
	EASYCHOPP_GET_CUSTOMER_CREDIT("core.tap.easychopp.jobs.EasyChoppGetCustomerCreditJob", "Busca de Saldo de Cliente Easychopp", false),
	EASYCHOPP_REMOVE_CREDIT("core.tap.easychopp.jobs.EasyChoppRemoveCreditJob", "Remoção de Saldo de Cliente Easychopp", false),
	EASYCHOPP_REMOVE_TAG("core.tap.easychopp.jobs.EasyChoppRemoveTagJob", "Remoção de RFID de Cliente Easychopp", false),
	EASYCHOPP_STORE_CUSTOMER("core.tap.easychopp.jobs.EasyChoppStoreCustomerJob", "Cadastro de Cliente Easychopp", false),
	EASYCHOPP_STORE_SALE("core.tap.easychopp.jobs.EasyChoppStoreSaleJob", "Criação de Venda Easychopp", false),
	
	// JOBS RELACIONADOS AO TAP ENJOY
	ENJOY_CHECKOUT("core.tap.enjoy.jobs.EnjoyCheckoutJob", "Checkout Enjoy", false),
	ENJOY_CONSUMPTION_NO_SYNC("core.tap.enjoy.jobs.EnjoyConsumptionNoSyncJob", "Listagem de Consumos não Sincronizados Enjoy", false),
	ENJOY_CREDIT_UPDATE("core.tap.enjoy.jobs.EnjoyCreditUpdateJob", "Atualização de Saldo de Cliente Enjoy", false),
	ENJOY_CUSTOMER_BALANCE("core.tap.enjoy.jobs.EnjoyCustomerBalanceJob", "Busca de Saldo de Cliente Enjoy", false),
	ENJOY_CUSTOMER_HISTORY("core.tap.enjoy.jobs.EnjoyCustomerHistoryJob", "Listagem de Historico de Cliente Enjoy", false),
	ENJOY_CUSTOMER_SYNC("core.tap.enjoy.jobs.EnjoyCustomerSyncJob", "Listagem de Clientes não Sincronizados Enjoy", false),
	ENJOY_DESTROY_SALE("core.tap.enjoy.jobs.EnjoyDestroySaleJob", "Exclusão de Venda Enjoy", false),
	ENJOY_RESET_CUSTOMER("core.tap.enjoy.jobs.EnjoyResetCustomerJob", "Reset de Cliente Enjoy", false),
	ENJOY_SEARCH_CONSUMPTION("core.tap.enjoy.jobs.EnjoySearchConsumptionJob", "Busca de Consumos não Sincronizados Enjoy", false),
	ENJOY_STORE_CUSTOMER("core.tap.enjoy.jobs.EnjoyStoreCustomerJob", "Cadastro de Cliente Enjoy", false),
	ENJOY_STORE_SALE("core.tap.enjoy.jobs.EnjoyStoreSaleJob", "Criação de Venda Enjoy", false),
	ENJOY_UPDATE_CUSTOMER("core.tap.enjoy.jobs.EnjoyUpdateCustomerJob", "Atualização de Cliente Enjoy", false),
	/**
	 * The semicolon after the last constant closes the constant list. It is required because
	 * fields and a constructor follow.
	 */
	ENJOY_UPDATE_RFID("core.tap.enjoy.jobs.EnjoyUpdateRfidJob", "Atualização de RFID Enjoy", false);
	
	/**
	 * Portuguese label for the job. It is not unique across constants, as the two credit-store
	 * entries show.
	 */
	private final String description;
	/**
	 * Fully qualified class name stored as text. The enum never checks that such a class exists.
	 */
	private final String jobClassName;
	/**
	 * Per-job flag fixed in each constant's declaration. With no setter, changing it means editing
	 * the source.
	 */
	private final boolean enabled;

	/**
	 * Runs once per constant while the enum class is initialized. Arguments are stored exactly as
	 * given, with no null or format validation.
	 */
	private BackgroundJob(String jobClassName, String description, boolean enabled) {
		this.jobClassName = jobClassName;
		this.description = description;
		this.enabled = enabled;
	}

	/**
	 * Returns the class name string exactly as declared, for example core.jobs.api.SaleStoreJob
	 * for SALE_STORE.
	 */
	public String getJobClassName() {
		return this.jobClassName;
	}

	/**
	 * Returns the label as declared, for example Inclusão de Venda for SALE_STORE.
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Returns the declared flag: true for SALE_STORE, and false for every tap-provider constant.
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

}
