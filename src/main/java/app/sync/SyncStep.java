package app.sync;

/**
 * Etapas da sincronização com a nuvem (SyncThread), na ordem em que correm, com a paginação da etapa atual.
 */
public enum SyncStep {
    START("Iniciando sincronização"),
    AUTH("Autenticando"),
    GENERAL_SETTINGS("Sincronizando configurações gerais"),
    PRINT_POINTS("Sincronizando pontos de impressão"),
    POINT_OF_SALES("Sincronizando caixas"),
    USERS("Sincronizando vendedores"),
    PRODUCTS("Sincronizando produtos"),
    COMBOS("Sincronizando combos"),
    INVOICE_SETTINGS("Sincronizando configurações fiscais"),
    CONFIG_SAT("Sincronizando SAT"),
    COUPONS("Sincronizando cupons de consumação"),
    CATEGORIES("Sincronizando categorias"),
    TABLES("Sincronizando mesas"),
    COMMAND_SERIES("Sincronizando séries de comandas"),
    CITIES("Sincronizando cidades"),
    CUSTOMER_CATEGORIES("Sincronizando categorias de clientes"),
    CUSTOMERS("Sincronizando clientes"),
    KDS("Sincronizando KDS"),
    PRICE_LISTS("Sincronizando listas de preço"),
    PRODUCT_BARCODE("Sincronizando códigos de barras"),
    APPS("Sincronizando aplicativos"),
    ACCOUNT_PLAN("Sincronizando plano de contas"),
    PAYMENT_METHOD("Sincronizando formas de pagamento"),
    PRODUCT_STOCK_BALANCE("Sincronizando estoque"),
    PROMOTIONS("Sincronizando promoções"),
    LABELS("Sincronizando etiquetas"),
    COMPANIES("Sincronizando empresas"),
    DELIVERY_STATUS("Sincronizando status de entrega"),
    FINISH("Finalizando sincronização");

    private final String status;
    private Integer page;
    private int to;
    private int perPage;
    private int lastPage;
    private int total;

    SyncStep(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    // Página lida por último; nula enquanto a etapa não leu páginas
    public Integer getPage() {
        return page;
    }

    public void setCurrentPage(int page) {
        this.page = page;
    }

    // Porcentagem das páginas lidas
    public Integer getProgress() {
        return page == null || lastPage < 1 ? null : page * 100 / lastPage;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
