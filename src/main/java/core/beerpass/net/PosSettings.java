/*
 * Holds the point-of-sale configuration read from JSON: mostly flags for printing, cash drawer,
 * invoicing, KDS and stock rules, plus nested TransferInfo, SaleNumberSettings, OrderPanel,
 * NfeSettings and ReceiptSettings objects. Most getters return the stored field unchanged, but
 * some normalise on read. The three Boolean flags treat a missing value as on, and the two print
 * point ids turn placeholder values into null. The has and is...Active methods combine fields and
 * guard the nested objects before reading them. Only a few setters exist, so most values stay as
 * loaded.
 */
package core.beerpass.net;

import app.system.FormatUtils;
import com.google.gson.annotations.SerializedName;
import core.model.JsonModel;

public class PosSettings implements JsonModel<PosSettings> {

    @SerializedName("transfer_auto_info")
    private TransferInfo transferAutoInfo;
    @SerializedName("sale_number")
    private SaleNumberSettings saleNumber;
    /**
     * Primitive int, so an unset limit reads as 0; nothing here rejects 0 or negative values.
     */
    @SerializedName("limit_last_sales")
    private int limitLastSales;
    @SerializedName("limit_days_delivery")
    private int limitDaysDelivery;
    @SerializedName("flg_automatic_coupon")
    private boolean automaticCoupon;
    @SerializedName("report_additional_information")
    private String reportAdditionalInformation;
    @SerializedName("flg_print_sangria")
    private boolean printSangria;
    @SerializedName("flg_fractioned_print")
    private boolean fractionedPrint;
    @SerializedName("flg_grouped_attribute_print")
    private boolean groupedAttributePrint;
    @SerializedName("flg_attribute_dynamic_print")
    private boolean attributeDynamicPrint;

    @SerializedName("flg_header_coupon")
    private boolean headerCoupon;

    /**
     * Boxed so that an absent value (null) can be told apart from an explicit false, which
     * isPrintSaleNumber relies on.
     */
    @SerializedName("flg_print_sale_number")
    private Boolean printSaleNumber;

    @SerializedName("flg_customer_credit_coupon")
    private boolean customerCreditCoupon;
    @SerializedName("flg_automatic_danfe")
    private boolean automaticDanfe;
    @SerializedName("flg_consumidor_final")
    private boolean consumerFinal;
    @SerializedName("flg_open_cash_drawer")
    private boolean openCashDrawer;
    @SerializedName("flg_open_cash_drawer_payment")
    private boolean openCashDrawerPayment;
    @SerializedName("flg_open_cash_drawer_sangria")
    private boolean openCashDrawerSangria;
    @SerializedName("flg_open_cash_drawer_customer")
    private boolean openCashDrawerCustomer;
    @SerializedName("flg_sat")
    private boolean sat;
    /**
     * Returned as the raw int with no range check; an unset value reads as 0.
     */
    @SerializedName("nfe_type")
    private int nfeType;
    /**
     * This JSON key is camelCase, unlike the snake_case keys around it; the SerializedName binds
     * only that exact spelling.
     */
    @SerializedName("contingencyInvoice")
    private boolean contingencyInvoice;
    /**
     * Boxed, so it stays null when unset and getPercentTax returns that null unchanged.
     */
    @SerializedName("percent_tax")
    private Double percentTax;
    /**
     * Read only through its getter, which maps placeholder values to null.
     */
    @SerializedName("integration_print_point_id")
    private String integrationPrintPointId;
    /**
     * Set raw by setPrintPointAttendanceId, and filtered only when read back through
     * getPrintPointAttendanceId.
     */
    @SerializedName("id_print_point_attendance")
    private String printPointAttendanceId;
    @SerializedName("flg_attendance_print_account")
    private boolean attendancePrintAccount;
    @SerializedName("flg_attendance_print")
    private boolean attendancePrint;

    @SerializedName("flg_product_value_zero")
    private boolean productValueZero;
    @SerializedName("flg_attendance_waiting")
    private boolean attendanceWaiting;
    @SerializedName("flg_customer_service_realtime")
    private boolean customerServiceRealtime;
    @SerializedName("flg_kds")
    private boolean kds;
    /**
     * May be null; hasActivePasswordPanel checks it before reading its flag.
     */
    @SerializedName("password_panel")
    private OrderPanel passwordPanel;
    @SerializedName("kds_button_start")
    private boolean kdsButtonStart;
    @SerializedName("kds_show_customer_name")
    private boolean kdsShowCustomerName;
    @SerializedName("kds_by_product")
    private boolean kdsByProduct;
    @SerializedName("send_product_all_kds")
    private boolean sendProductAllKds;
    @SerializedName("flg_show_devolution")
    private boolean showDevolution;
    @SerializedName("flg_print_exchange_coupon")
    private boolean printExchangeCoupon;
    @SerializedName("flg_exchange_coupon_per_product")
    private boolean exchangeCouponPerProduct;
    @SerializedName("flg_print_exchange_receipt")
    private boolean printExchangeReceipt;
    @SerializedName("exchange_coupon_info")
    private String exchangeCouponInfo;
    @SerializedName("flg_nt2020_006")
    private boolean nt2020006;
    /**
     * May be null; hasActiveNfeConfig checks it with FormatUtils.isNull before reading isFlgNfeSc.
     */
    @SerializedName("nfe_config")
    private NfeSettings nfeConfig;
    @SerializedName("kds_show_product_without_kds_in_expedition")
    private boolean kdsShowProductWithoutKdsInExpedition;
    @SerializedName("kds_start_by_product")
    private boolean kdsStartByProduct;
    @SerializedName("flg_report_kds")
    private boolean reportKds;

    /**
     * Boxed amount; hasValueSangria screens it with FormatUtils.isNull and
     * FormatUtils.isZeroDouble before callers rely on it.
     */
    @SerializedName("value_sangria")
    private Double valueSangria;
    @SerializedName("flg_push_notification")
    private boolean pushNotification;
    @SerializedName("flg_show_negative_warning")
    private boolean showNegativeWarning;
    @SerializedName("flg_block_sale_stock_zero")
    private boolean blockSaleStockZero;
    @SerializedName("flg_commands_backup")
    private boolean commandsBackup;
    @SerializedName("flg_enabled_smart_menu")
    private boolean smartMenuEnabled;
    @SerializedName("flg_password_customer_billing_setup_limit")
    private boolean passwordCustomerBillingSetupLimit;
    @SerializedName("flg_print_customer_billing_coupon")
    private boolean printCustomerBillingCoupon;
    @SerializedName("flg_open_cash_customer_billing")
    private boolean openCashCustomerBilling;
    /**
     * Boxed like printSaleNumber, so isPrintClosing can treat a missing value as on.
     */
    @SerializedName("flg_print_closing")
    private Boolean printClosing;
    @SerializedName("flg_require_pos_status_approval")
    private boolean requirePosStatusApproval;
    @SerializedName("flg_card_number")
    private boolean cardNumberEnabled;

    @SerializedName("delivery_notification_printing_schedule_order")
    private String deliveryNotificationSchedule;

    @SerializedName("consigned_order")
    private ReceiptSettings consignedOrder;

    /**
     * Another camelCase JSON key, like contingencyInvoice; it binds only to that exact spelling.
     */
    @SerializedName("useHttp")
    private boolean useHttp;

    /**
     * Boxed, so isSaleCancelationAfterLegalTime can turn null into true.
     */
    @SerializedName("allow_sale_cancelation_after_legal_time")
    private Boolean saleCancelationAfterLegalTime;

    @SerializedName("flg_print_engagement_qrcode_nfce")
    private boolean printEngagementQrcodeNfce;
    @SerializedName("flg_print_engagement_qrcode_management_report")
    private boolean printEngagementQrcodeReport;
    @SerializedName("engagement_qrcode_title")
    private String engagementQrcodeTitle;
    @SerializedName("engagement_qrcode_url")
    private String engagementQrcodeUrl;

    public TransferInfo getTransferAutoInfo() {
        return transferAutoInfo;
    }

    public SaleNumberSettings getSaleNumber() {
        return saleNumber;
    }

    public int getLimitLastSales() {
        return limitLastSales;
    }

    public int getLimitDaysDelivery() {
        return limitDaysDelivery;
    }

    public boolean isAutomaticCoupon() {
        return automaticCoupon;
    }

    public String getReportAdditionalInformation() {
        return reportAdditionalInformation;
    }

    public boolean isPrintSangria() {
        return printSangria;
    }

    public boolean isFractionedPrint() {
        return fractionedPrint;
    }

    public boolean isGroupedAttributePrint() {
        return groupedAttributePrint;
    }

    public boolean isAttributeDynamicPrint() {
        return attributeDynamicPrint;
    }

    public boolean isHeaderCoupon() {
        return headerCoupon;
    }

    // A missing value counts as enabled.
    public boolean isPrintSaleNumber() {
        // The || short-circuits on null, so the Boolean is unboxed only when present: null gives
        // true, TRUE gives true, FALSE gives false.
        return printSaleNumber == null || printSaleNumber;
    }

    public boolean isCustomerCreditCoupon() {
        return customerCreditCoupon;
    }

    public boolean isAutomaticDanfe() {
        return automaticDanfe;
    }

    public boolean isConsumerFinal() {
        return consumerFinal;
    }

    public boolean isOpenCashDrawer() {
        return openCashDrawer;
    }

    public boolean isOpenCashDrawerPayment() {
        return openCashDrawerPayment;
    }

    public boolean isOpenCashDrawerSangria() {
        return openCashDrawerSangria;
    }

    public boolean isOpenCashDrawerCustomer() {
        return openCashDrawerCustomer;
    }

    public boolean isSat() {
        return sat;
    }

    public int getNfeType() {
        return nfeType;
    }

    public boolean isContingencyInvoice() {
        return contingencyInvoice;
    }

    public Double getPercentTax() {
        return percentTax;
    }

    // Empty text and "0" both mean no print point.
    public String getIntegrationPrintPointId() {
        // FormatUtils.isEmptyText is tested first, then the literal "0". For example, "12" is
        // returned as is, and "0" gives null. A null id comes back as null on either branch.
        return !FormatUtils.isEmptyText(integrationPrintPointId) && !"0".equals(integrationPrintPointId) ? integrationPrintPointId : null;
    }

    public String getPrintPointAttendanceId() {
        // Copied to a local so that the checks and the return all use one read of the field.
        String printPointAttendanceId = this.printPointAttendanceId;
        // Unlike getIntegrationPrintPointId, this tests null and isEmpty directly, so a blank such
        // as " " is not empty and is returned as is. Only null, "" and "0" map to null.
        return printPointAttendanceId != null && !printPointAttendanceId.isEmpty() && !"0".equals(printPointAttendanceId) ? printPointAttendanceId : null;
    }

    /**
     * Stores the value unfiltered; if "0" or "" is stored, the getter still reports null.
     */
    public void setPrintPointAttendanceId(String printPointAttendanceId) {
        this.printPointAttendanceId = printPointAttendanceId;
    }

    public boolean isAttendancePrintAccount() {
        return attendancePrintAccount;
    }

    public boolean isAttendancePrint() {
        return attendancePrint;
    }

    public boolean isProductValueZero() {
        return productValueZero;
    }

    public boolean isAttendanceWaiting() {
        return attendanceWaiting;
    }

    public boolean isCustomerServiceRealtime() {
        return customerServiceRealtime;
    }

    public boolean isKds() {
        return kds;
    }

    public OrderPanel getPasswordPanel() {
        return passwordPanel;
    }

    public boolean hasActivePasswordPanel() {
        // The isNull test runs first, and && stops there when it is true, so isFlgPasswordPanel is
        // called only on a panel that passed the test.
        return !FormatUtils.isNull(getPasswordPanel()) && getPasswordPanel().isFlgPasswordPanel();
    }

    public boolean isKdsActive() {
        // Either source turns the KDS on: kds false with an active password panel still gives
        // true, and only both off gives false.
        return isKds() || hasActivePasswordPanel();
    }

    public boolean isKdsButtonStart() {
        return kdsButtonStart;
    }

    public boolean isKdsShowCustomerName() {
        return kdsShowCustomerName;
    }

    public boolean isKdsByProduct() {
        return kdsByProduct;
    }

    public boolean isSendProductAllKds() {
        return sendProductAllKds;
    }

    /**
     * The only KDS flag with a setter, so it is the only one that can be changed after loading.
     */
    public void setSendProductAllKds(boolean sendProductAllKds) {
        this.sendProductAllKds = sendProductAllKds;
    }

    public boolean isShowDevolution() {
        return showDevolution;
    }

    public boolean isPrintExchangeCoupon() {
        return printExchangeCoupon;
    }

    public boolean isExchangeCouponPerProduct() {
        return exchangeCouponPerProduct;
    }

    public boolean isPrintExchangeReceipt() {
        return printExchangeReceipt;
    }

    public String getExchangeCouponInfo() {
        return exchangeCouponInfo;
    }

    public boolean isNt2020006() {
        return nt2020006;
    }

    public NfeSettings getNfeConfig() {
        return nfeConfig;
    }

    public boolean hasActiveNfeConfig() {
        // Same pattern as hasActivePasswordPanel: the config must pass the isNull test before
        // isFlgNfeSc is read.
        return !FormatUtils.isNull(getNfeConfig()) && getNfeConfig().isFlgNfeSc();
    }

    public boolean isKdsShowProductWithoutKdsInExpedition() {
        return kdsShowProductWithoutKdsInExpedition;
    }

    public boolean isKdsStartByProduct() {
        return kdsStartByProduct;
    }

    public boolean isReportKds() {
        return reportKds;
    }

    public Double getValueSangria() {
        return valueSangria;
    }

    public boolean hasValueSangria() {
        // The cast to Object picks the isNull overload that takes an Object. The zero test runs
        // only when that check passes, so the result is true only when the value passes both
        // checks.
        return !FormatUtils.isNull((Object) getValueSangria()) && !FormatUtils.isZeroDouble(getValueSangria());
    }

    public boolean isPushNotification() {
        return pushNotification;
    }

    public boolean isBlockSaleStockZero() {
        return blockSaleStockZero;
    }

    public boolean isShowNegativeWarning() {
        return showNegativeWarning;
    }

    public boolean isStockRestrictionActive() {
        // Either stock flag being on makes stock rules active; both off gives false.
        return isBlockSaleStockZero() || isShowNegativeWarning();
    }

    public boolean isCommandsBackup() {
        return commandsBackup;
    }

    public boolean isSmartMenuEnabled() {
        return smartMenuEnabled;
    }

    public boolean isPasswordCustomerBillingSetupLimit() {
        return passwordCustomerBillingSetupLimit;
    }

    public boolean isPrintCustomerBillingCoupon() {
        return printCustomerBillingCoupon;
    }

    public boolean isOpenCashCustomerBilling() {
        return openCashCustomerBilling;
    }

    // A missing value counts as enabled.
    public boolean isPrintClosing() {
        // Here the null test goes through FormatUtils.isNull, and || unboxes printClosing only
        // when that test is false.
        return FormatUtils.isNull(printClosing) || printClosing;
    }

    public void setPrintClosing(Boolean printClosing) {
        // Passing null makes the value count as missing again, so isPrintClosing then reports it
        // as enabled.
        this.printClosing = printClosing;
    }

    public boolean isRequirePosStatusApproval() {
        return requirePosStatusApproval;
    }

    public boolean isCardNumberEnabled() {
        return cardNumberEnabled;
    }

    public void setDeliveryNotificationSchedule(String deliveryNotificationSchedule) {
        // Stored and returned as plain text; no schedule format is checked here.
        this.deliveryNotificationSchedule = deliveryNotificationSchedule;
    }

    public String getDeliveryNotificationSchedule() {
        return deliveryNotificationSchedule;
    }

    public ReceiptSettings getConsignedOrder() {
        return consignedOrder;
    }

    public boolean isUseHttp() {
        return useHttp;
    }

    // A missing value counts as allowed.
    public boolean isSaleCancelationAfterLegalTime() {
        // Same short-circuit as isPrintClosing: the Boolean is unboxed only after the isNull test
        // finds it present, so an explicit false is what makes this return false.
        return FormatUtils.isNull(saleCancelationAfterLegalTime) || saleCancelationAfterLegalTime;
    }

    public boolean isPrintEngagementQrcodeNfce() {
        return printEngagementQrcodeNfce;
    }

    public boolean isPrintEngagementQrcodeReport() {
        return printEngagementQrcodeReport;
    }

    public String getEngagementQrcodeTitle() {
        return engagementQrcodeTitle;
    }

    public String getEngagementQrcodeUrl() {
        return engagementQrcodeUrl;
    }
}
