package core.data.model.pos;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.annotations.ReadOnlyField;
import core.config.model.User;
import core.data.model.closing.PaymentLine;
import core.data.model.customer.CustomerCredit;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.SaleDao;
import core.data.mongo.UserDao;
import core.enums.PaymentMethod;
import core.enums.StockOperation;
import core.invoice.model.Devolution;
import core.invoice.model.Payment;
import core.invoice.model.Sale;
import core.json.PosStatusSerializer;
import core.kds.model.SaleFilter;
import core.model.JsonModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Movimento de caixa (abertura até o fechamento) de um PDV, gravado em pointOfSales.posStatus, com as
 * sangrias/reforços, créditos de clientes, recebimentos e devoluções lançados nele.
 * Os valores registrados são os das vendas; os declarados são os informados pelo operador no fechamento.
 */
public class PosStatus implements JsonModel<PosStatus> {

    @ReadOnlyField
    @SerializedName("unique_id")
    private String uniqueId;

    @SerializedName("posStatusIdWeb")
    private String posStatusIdWeb;

    @ReadOnlyField
    @SerializedName("pos_id")
    private String posId;

    @ReadOnlyField
    @SerializedName("user_id")
    private String userId;

    @SerializedName("app_key")
    private String appKey;

    @SerializedName("app_id")
    private Integer appId;

    @SerializedName("app_version")
    private String appVersion;

    @ReadOnlyField
    @SerializedName("open_datetime")
    private String openDatetime;

    @ReadOnlyField
    @SerializedName("open_value")
    private Double openValue;

    @ReadOnlyField
    @SerializedName("close_datetime")
    private String closeDatetime;

    @SerializedName("close_time")
    private String closeTime;

    @SerializedName("closed")
    private boolean closed;

    @SerializedName("close_value")
    private String closeValue;

    @SerializedName("close_value_declared")
    private String closeValueDeclared;

    @SerializedName("close_value_declared_cred_card")
    private String closeValueDeclaredCredCard;

    @SerializedName("close_value_declared_debit_card")
    private String closeValueDeclaredDebitCard;

    @SerializedName("close_value_declared_voucher")
    private String closeValueDeclaredVoucher;

    @SerializedName("close_value_declared_others")
    private String closeValueDeclaredOthers;

    @SerializedName("total_declared")
    private String totalDeclared;

    @SerializedName("force_close")
    private boolean forceClose;

    @SerializedName("calculate_value")
    private boolean calculateValue;

    @SerializedName("total_value")
    private String totalValue;

    @SerializedName("money")
    private String money;

    @SerializedName("credit_card")
    private String creditCard;

    @SerializedName("debit_card")
    private String debitCard;

    @SerializedName("voucher")
    private String voucher;

    @SerializedName("others")
    private String others;

    @SerializedName("money_sales")
    private String moneySales;

    @SerializedName("difference")
    private String difference;

    @SerializedName("total_sales")
    private String totalSales;

    @SerializedName("total_sales_canceled")
    private String totalSalesCanceled;

    @SerializedName("total_values_canceled")
    private String totalValuesCanceled;

    @SerializedName("money_canceled")
    private String moneyCanceled;

    @SerializedName("credit_card_canceled")
    private String creditCardCanceled;

    @SerializedName("debit_card_canceled")
    private String debitCardCanceled;

    @SerializedName("voucher_canceled")
    private String voucherCanceled;

    @SerializedName("others_canceled")
    private String othersCanceled;

    @SerializedName("card_number")
    private String cardNumber;

    @SerializedName("split_mode")
    private String splitMode;

    @SerializedName("notes")
    private String notes;

    @SerializedName("approved_pending")
    private boolean approvedPending;

    @SerializedName("user_approved_id")
    private String userApprovedId;

    @SerializedName("user_approved_name")
    private String userApprovedName;

    @SerializedName("approved_at")
    private String approvedAt;

    @SerializedName("reopen")
    private boolean reopen;

    @SerializedName("close_pending")
    private boolean closePending;

    @SerializedName("pickChange")
    private List<Attribute> pickChanges = new ArrayList<>();

    @SerializedName("customerCredit")
    private List<CustomerCredit> customerCredits = new ArrayList<>();

    @SerializedName("income")
    private List<BillingEntry> income = new ArrayList<>();

    @SerializedName("devolution")
    private List<Devolution> devolution = new ArrayList<>();

    @SerializedName("transactions")
    private List<PosTransaction> transactions = new ArrayList<>();

    @SerializedName("dynamic_closing")
    private List<DynamicClosing> dynamicClosings;

    @ReadOnlyField
    @SerializedName("sales_summaries")
    private List<DynamicClosing> salesSummaries;

    @ReadOnlyField
    @SerializedName("report")
    private PosReport report;

    @ReadOnlyField
    @SerializedName("loaded")
    private boolean loaded;

    @SerializedName("history")
    private List<PosStatus> history;

    public PosStatus() {
    }

    public PosStatus(String appKey, Double openValue, String posId, String userId, Integer appId, String appVersion) {
        this.appKey = appKey;
        this.openValue = openValue;
        this.posId = posId;
        this.userId = userId;
        this.appId = appId;
        this.appVersion = appVersion;
        this.openDatetime = FormatUtils.nowDateTimeMillis();
    }

    public PosStatus withUniqueId() {
        if (FormatUtils.isEmptyText(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
        }
        return this;
    }

    //<editor-fold defaultstate="collapsed" desc="identificação">
    @Override
    public String getKey() {
        return uniqueId;
    }

    // Os envios à nuvem trocam a chave local pelo código do movimento na nuvem
    public String getUniqueId() {
        return posStatusIdWeb;
    }

    public String getPosStatusId() {
        return uniqueId;
    }

    public String getSyncKey() {
        return uniqueId;
    }

    public String getPosStatusIdWeb() {
        return posStatusIdWeb;
    }

    public String getIdWeb() {
        return posStatusIdWeb;
    }

    public String getRemoteId() {
        return posStatusIdWeb;
    }

    public String getCloudId() {
        return posStatusIdWeb;
    }

    public String getCashSessionId() {
        return posStatusIdWeb;
    }

    public void setIdWeb(String posStatusIdWeb) {
        this.posStatusIdWeb = posStatusIdWeb;
    }

    /**
     * Movimento ainda sem o registro na nuvem.
     */
    public boolean isOffline() {
        return FormatUtils.isEmptyText(posStatusIdWeb);
    }

    public boolean isOnlineRequired() {
        return isOffline();
    }

    public String getId() {
        return posId;
    }

    public String getPosId() {
        return posId;
    }

    public String getPointOfSaleId() {
        return posId;
    }

    public PointOfSale getPos() {
        return FormatUtils.isEmptyText(posId) ? null : new PointOfSaleRepository().findPointOfSale(posId);
    }

    public PointOfSale getPointOfSale() {
        return getPos();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public User getUser() {
        return FormatUtils.isEmptyText(userId) ? null : new UserDao().findById(userId);
    }

    public User getOperator() {
        return getUser();
    }

    /**
     * Grupo do operador do caixa no fechamento por usuário.
     */
    public String getDefaultKey() {
        return userId;
    }

    public String getAppKey() {
        return appKey;
    }

    public Integer getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="abertura e fechamento">
    public String getOpenDatetime() {
        return openDatetime;
    }

    public String getOpeningTime() {
        return openDatetime;
    }

    public String getOpenedAt() {
        return openDatetime;
    }

    public Double getOpenValue() {
        return openValue == null ? 0D : openValue;
    }

    public String getOpeningValue() {
        return BigDecimal.valueOf(getOpenValue()).toPlainString();
    }

    public boolean isOpen() {
        return FormatUtils.isEmptyText(closeDatetime);
    }

    public String getCloseDatetime() {
        return closeDatetime;
    }

    public String getClosedAt() {
        return closeDatetime;
    }

    public String getClosingTime() {
        return closeDatetime;
    }

    public void setClosedAt(String closeDatetime) {
        this.closeDatetime = closeDatetime;
    }

    /**
     * Momento em que o fechamento foi registrado no servidor.
     */
    public String getCreatedAt() {
        return closeTime;
    }

    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public String getCloseValue() {
        return orZero(closeValue);
    }

    public String getClosingValue() {
        return getCloseValue();
    }

    public boolean isForceClose() {
        return forceClose;
    }

    public void setForceClose(boolean forceClose) {
        this.forceClose = forceClose;
    }

    public void setSplitMode(String splitMode) {
        this.splitMode = splitMode;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setReopen(boolean reopen) {
        this.reopen = reopen;
    }

    public boolean isClosePending() {
        return closePending;
    }

    public void setSynced(boolean closePending) {
        this.closePending = closePending;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="aprovação">
    public boolean isApprovedPending() {
        return approvedPending;
    }

    public boolean isApprovalRequired() {
        return approvedPending;
    }

    /**
     * Fechamento aguardando aprovação: ainda pode ser alterado ou reaberto.
     */
    public boolean isEditable() {
        return approvedPending;
    }

    public void setApprovalRequired(boolean approvedPending) {
        this.approvedPending = approvedPending;
    }

    public void setPending(boolean approvedPending) {
        this.approvedPending = approvedPending;
    }

    public boolean isApproved() {
        return !FormatUtils.isEmptyText(approvedAt);
    }

    public String getUserApprovedId() {
        return userApprovedId;
    }

    public void setApprovedUserId(String userApprovedId) {
        this.userApprovedId = userApprovedId;
    }

    public void setApprovedBy(String userApprovedId) {
        this.userApprovedId = userApprovedId;
    }

    public String getUserApprovedName() {
        return userApprovedName;
    }

    public void setApprovedUserName(String userApprovedName) {
        this.userApprovedName = userApprovedName;
    }

    public void setApprovedName(String userApprovedName) {
        this.userApprovedName = userApprovedName;
    }

    public String getApprovedAt() {
        return approvedAt;
    }

    public void setApprovedAt(String approvedAt) {
        this.approvedAt = approvedAt;
    }

    /**
     * Guarda uma cópia do movimento antes de alterar os valores do fechamento.
     */
    public void saveHistory(PosStatus status) {
        PosStatus copy = status.copy();
        copy.history = null;
        if (history == null) {
            history = new ArrayList<>();
        }
        history.add(copy);
    }

    public void setReferenceStatus(PosStatus status) {
        saveHistory(status);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="valores declarados">
    public String getCloseValueDeclared() {
        return orZero(closeValueDeclared);
    }

    /**
     * Dinheiro declarado no fechamento: no fechamento dinâmico, a soma das linhas declaradas em dinheiro.
     */
    public String getDeclaredValue() {
        if (dynamicClosings == null) {
            return getCloseValueDeclared();
        }
        BigDecimal cash = BigDecimal.ZERO;
        for (DynamicClosing closing : dynamicClosings) {
            for (PaymentLine line : closing.getPaymentMethods()) {
                if (PaymentMethod.MONEY.equals(methodOf(line))) {
                    cash = cash.add(FormatUtils.parseDecimalOrZero(line.getDeclared()));
                }
            }
        }
        return cash.toPlainString();
    }

    private static PaymentMethod methodOf(PaymentLine line) {
        return PaymentMethod.fromNumericCode(FormatUtils.parseDecimalOrZero(line.getPaymentTypeId()).intValue());
    }

    public String getCashTotal() {
        return getCloseValueDeclared();
    }

    public void setCloseValueDeclared(String closeValueDeclared) {
        this.closeValueDeclared = closeValueDeclared;
    }

    public String getCloseValueDeclaredCredCard() {
        return orZero(closeValueDeclaredCredCard);
    }

    public String getCreditCardTotal() {
        return getCloseValueDeclaredCredCard();
    }

    public void setCloseValueDeclaredCreditCard(String closeValueDeclaredCredCard) {
        this.closeValueDeclaredCredCard = closeValueDeclaredCredCard;
    }

    public String getCloseValueDeclaredDebitCard() {
        return orZero(closeValueDeclaredDebitCard);
    }

    public String getDebitCardTotal() {
        return getCloseValueDeclaredDebitCard();
    }

    public void setCloseValueDeclaredDebitCard(String closeValueDeclaredDebitCard) {
        this.closeValueDeclaredDebitCard = closeValueDeclaredDebitCard;
    }

    public String getCloseValueDeclaredVoucher() {
        return orZero(closeValueDeclaredVoucher);
    }

    public String getVoucherTotal() {
        return getCloseValueDeclaredVoucher();
    }

    public void setCloseValueDeclaredVoucher(String closeValueDeclaredVoucher) {
        this.closeValueDeclaredVoucher = closeValueDeclaredVoucher;
    }

    public String getCloseValueDeclaredOthers() {
        return orZero(closeValueDeclaredOthers);
    }

    public String getOtherTotal() {
        return getCloseValueDeclaredOthers();
    }

    public void setCloseValueDeclaredOther(String closeValueDeclaredOthers) {
        this.closeValueDeclaredOthers = closeValueDeclaredOthers;
    }

    public String getTotalDeclared() {
        return orZero(totalDeclared);
    }

    public String getTotalPaid() {
        return getTotalDeclared();
    }

    public void setTotalDeclared(String totalDeclared) {
        this.totalDeclared = totalDeclared;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="valores registrados">
    /**
     * Com o cálculo ligado, os valores registrados são somados das formas de pagamento do movimento
     * (vendas, recebimentos, sangrias e abertura) e a diferença é o declarado menos o registrado.
     */
    public void setCalculateValue(boolean calculateValue) {
        this.calculateValue = calculateValue;
        if (!calculateValue || FormatUtils.isEmptyText(uniqueId)) {
            return;
        }
        BigDecimal total = BigDecimal.ZERO, cash = BigDecimal.ZERO, credit = BigDecimal.ZERO,
                debit = BigDecimal.ZERO, vouchers = BigDecimal.ZERO, other = BigDecimal.ZERO;
        for (DynamicClosing closing : new PointOfSaleRepository().listSalesSummaries(uniqueId, null)) {
            for (PaymentLine line : closing.getPaymentMethods()) {
                BigDecimal value = FormatUtils.parseDecimalOrZero(line.getRegistered());
                PaymentMethod method = methodOf(line);
                total = total.add(value);
                if (PaymentMethod.MONEY.equals(method)) {
                    cash = cash.add(value);
                } else if (PaymentMethod.CREDIT_CARD.equals(method)) {
                    credit = credit.add(value);
                } else if (PaymentMethod.DEBIT_CARD.equals(method)) {
                    debit = debit.add(value);
                } else if (PaymentMethod.VOUCHER.equals(method)) {
                    vouchers = vouchers.add(value);
                } else {
                    other = other.add(value);
                }
            }
        }
        totalValue = total.toPlainString();
        money = cash.toPlainString();
        creditCard = credit.toPlainString();
        debitCard = debit.toPlainString();
        voucher = vouchers.toPlainString();
        others = other.toPlainString();
        difference = FormatUtils.isEmptyText(totalDeclared) ? null
                : new BigDecimal(totalDeclared).subtract(total).toPlainString();
        // the session's sales: how many, how many canceled, and what they took in cash
        int sales = 0, canceled = 0;
        BigDecimal salesCash = BigDecimal.ZERO;
        SaleFilter filter = new SaleFilter();
        filter.setPosId(uniqueId);
        for (Sale sale : new SaleDao().findSalesByFilter(filter)) {
            if (!sale.isSale()) {
                continue;
            }
            if (sale.isCanceled()) {
                canceled++;
                continue;
            }
            sales++;
            for (Payment payment : sale.getPayments()) {
                salesCash = payment.isMoney() ? salesCash.add(FormatUtils.parseDecimalOrZero(payment.getValue())) : salesCash;
            }
        }
        totalSales = String.valueOf(sales);
        totalSalesCanceled = String.valueOf(canceled);
        moneySales = salesCash.toPlainString();
    }

    public String getTotalValue() {
        return totalValue;
    }

    public String getTotalInformed() {
        return totalValue;
    }

    public String getMoney() {
        return money;
    }

    public String getCashInformed() {
        return money;
    }

    public String getCreditCard() {
        return creditCard;
    }

    public String getCreditCardInformed() {
        return creditCard;
    }

    public String getDebitCard() {
        return debitCard;
    }

    public String getDebitCardInformed() {
        return debitCard;
    }

    public String getVoucher() {
        return voucher;
    }

    public String getVoucherInformed() {
        return voucher;
    }

    public String getOthers() {
        return others;
    }

    public String getOtherInformed() {
        return others;
    }

    public String getMoneySales() {
        return moneySales;
    }

    public String getCashSaleValue() {
        return moneySales;
    }

    public String getDifference() {
        return difference;
    }

    public String getTotalSales() {
        return totalSales;
    }

    public String getTotalSalesCanceled() {
        return totalSalesCanceled;
    }

    public String getTotalCancellations() {
        return totalSalesCanceled;
    }

    public String getTotalValuesCanceled() {
        return totalValuesCanceled;
    }

    public String getMoneyCanceled() {
        return moneyCanceled;
    }

    public String getCreditCardCanceled() {
        return creditCardCanceled;
    }

    public String getDebitCardCanceled() {
        return debitCardCanceled;
    }

    public String getVoucherCanceled() {
        return voucherCanceled;
    }

    public String getOthersCanceled() {
        return othersCanceled;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="lançamentos do caixa">
    public List<Attribute> getPickChanges() {
        if (pickChanges == null) {
            pickChanges = new ArrayList<>();
        }
        return pickChanges;
    }

    public List<Attribute> getSangrias() {
        return getPickChanges();
    }

    public List<Attribute> getCashMovements() {
        return getPickChanges();
    }

    /**
     * Reforços menos sangrias.
     */
    public String getSangriaTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (Attribute item : getPickChanges()) {
            BigDecimal value = FormatUtils.parseDecimalOrZero(item.getValue());
            total = "PICK".equals(item.getType()) ? total.subtract(value) : total.add(value);
        }
        return total.toPlainString();
    }

    public String getChangeTotal() {
        return getSangriaTotal();
    }

    public List<CustomerCredit> getCustomerCredits() {
        return customerCredits;
    }

    /**
     * Créditos adicionados menos os removidos.
     */
    public String getCustomerCreditsTotal() {
        BigDecimal total = BigDecimal.ZERO;
        if (customerCredits != null) {
            for (CustomerCredit item : customerCredits) {
                BigDecimal value = FormatUtils.parseDecimalOrZero(item.getValue());
                total = StockOperation.DEC.toString().equals(item.getOperation()) ? total.subtract(value) : total.add(value);
            }
        }
        return total.toPlainString();
    }

    public String getCustomerCreditTotal() {
        return getCustomerCreditsTotal();
    }

    public List<BillingEntry> getIncome() {
        return income;
    }

    public List<BillingEntry> getBillingEntries() {
        return income;
    }

    /**
     * Soma dos recebimentos lançados no caixa; vazio quando não há recebimentos.
     */
    public String getBillingTotal() {
        if (income == null || income.isEmpty()) {
            return null;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (BillingEntry item : income) {
            if (item.getAmount() != null) {
                total = total.add(BigDecimal.valueOf(item.getAmount()));
            }
        }
        return total.toPlainString();
    }

    public String getIncomesTotal() {
        return getBillingTotal();
    }

    public List<Devolution> getDevolution() {
        return devolution;
    }

    public List<Devolution> getDevolutions() {
        return devolution;
    }

    public String getDevolutionTotal() {
        BigDecimal total = BigDecimal.ZERO;
        if (devolution != null) {
            for (Devolution item : devolution) {
                if (item.getValue() != null) {
                    total = total.add(BigDecimal.valueOf(item.getValue()));
                }
            }
        }
        return total.toPlainString();
    }

    public void addTransaction(PosTransaction transaction) {
        if (transactions == null) {
            transactions = new ArrayList<>();
        }
        transactions.add(transaction);
    }

    public List<DynamicClosing> getDynamicClosings() {
        return dynamicClosings;
    }

    public List<DynamicClosing> getClosingLines() {
        return dynamicClosings;
    }

    public void setDynamicClosing(List<DynamicClosing> dynamicClosings) {
        this.dynamicClosings = dynamicClosings;
    }

    public void setSalesSummaries(List<DynamicClosing> salesSummaries) {
        this.salesSummaries = salesSummaries;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setReport(PosReport report) {
        this.report = report;
    }

    public void setPosReport(PosReport report) {
        this.report = report;
    }

    /**
     * Resultado operacional do movimento: o gravado no fechamento ou, sem ele, o calculado agora.
     */
    public PosReport getOperationalResult() {
        if (report == null && !FormatUtils.isEmptyText(uniqueId)) {
            report = new PointOfSaleRepository().getPosReport(uniqueId);
        }
        return report;
    }
    //</editor-fold>

    @Override
    public boolean isValid() {
        if (dynamicClosings != null) {
            for (DynamicClosing closing : dynamicClosings) {
                if (!closing.isValid()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String orZero(String value) {
        return FormatUtils.isEmptyText(value) ? "0" : value;
    }

    public String toJson() {
        return toJson4();
    }

    public PosStatus fromJson(String json) {
        return fromJson2(json);
    }

    /**
     * Projeção dos campos do movimento a partir de posStatus (após o unwind).
     */
    @Override
    public JSONObject toJsonObject() {
        return FieldProjection.of(this, "$posStatus.");
    }

    @Override
    public JsonElement toJsonElement() {
        return new PosStatusSerializer().toJson(this, null, null);
    }

    @Override
    public String toPrettyJson() {
        return new GsonBuilder().registerTypeAdapter(getClass(), new PosStatusSerializer()).serializeNulls().create().toJson(this);
    }
}
