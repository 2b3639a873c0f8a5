/*
 * Holds the shared string and int values used by the integration code: order types and their
 * labels, payment, sale and status codes, label keys, print formats, order-source names, and base
 * URLs with the relative endpoint paths that go under them. Every field is public static final and
 * set from a literal, so each one is a compile-time constant that javac copies into any class that
 * reads it, and changing a value means recompiling those readers. Nothing here keeps state or runs
 * code. Most paths have no leading slash and each base URL ends in one, so plain concatenation
 * puts a single slash between them. Paths with %s placeholders take one String.format argument per
 * placeholder, filled in order.
 */
package core.constants;

/**
 * Constantes de Integração
 */
public class IntegrationConstants {

    // ========================================
    // CONSTANTES COMUNS
    // ========================================
    
    public static final String SALE_CODE_1 = "1";
    /**
     * The sale codes are one-digit strings, not ints, so they only match text through equals. A
     * value read as the int 1 has to become "1", for example with String.valueOf, before
     * SALE_CODE_1.equals(...) can be true.
     */
    public static final String SALE_CODE_2 = "2";
    public static final String SALE_CODE_3 = "3";
    /**
     * This is a word rather than a digit, so no text can match both it and any SALE_CODE value.
     */
    public static final String NO_SALE_TYPE = "NO_SALE";

    // Tipos de Pedido
    public static final String DELIVERY_WITHDRAWAL_TYPE = "delivery_withdrawal";
    /**
     * The order types are lowercase. Because String.equals is case-sensitive, "delivery" here
     * never equals the upper-case "DELIVERY" held by IFOOD_DELIVERY_TYPE and similar fields
     * further down. Only equalsIgnoreCase treats the two as the same.
     */
    public static final String DELIVERY_TYPE = "delivery";
    public static final String POINT_OF_SALE_TYPE = "point_of_sale";

    /**
     * Holds the same text as SALE_CODE_3, but it is a separate field, so editing one value leaves
     * the other as it is.
     */
    public static final String PAYMENT_CODE_3 = "3";

    /**
     * Same lowercase convention as the order types above. The display text for it is TOTEM_LABEL
     * below.
     */
    public static final String TOTEM_TYPE = "totem";

    // Rótulos dos Tipos de Pedido
    public static final String DELIVERY_LABEL = "Entrega";
    /**
     * Labels are display text kept in fields apart from the type codes. Changing a label's wording
     * has no effect on any comparison made against DELIVERY_TYPE or the other codes.
     */
    public static final String WITHDRAWAL_LABEL = "Retirada";
    public static final String POINT_OF_SALE_LABEL = "PDV (Balc\u00e3o)";
    /**
     * TOTEM_LABEL and TOTEM_TYPE differ only in the case of the first letter. equals tells "Totem"
     * and "totem" apart, but equalsIgnoreCase does not.
     */
    public static final String TOTEM_LABEL = "Totem";

    // Tipos de Pagamento
    public static final String CREDIT_PAYMENT = "CREDIT";
    /**
     * Same text as SALE_CODE_1. It is a digit string in a group that otherwise mixes word values
     * such as CREDIT with other codes.
     */
    public static final String CODE_ONE_ALT =  "1";
    public static final String MONEY_PAYMENT = "MONEY";
    public static final String PIX_PAYMENT = "PIX";
    /**
     * CODE_12 and CODE_13 hold the same text as CODE_12_ALT and CODE_13_ALT further down, so any
     * input that matches one field of a pair also matches the other.
     */
    public static final String CODE_12 = "12";
    public static final String CODE_13 = "13";
    public static final String LOYALTY_POINTS_PAYMENT = "LOYALTY_POINTS";
    public static final String CODE_5 = "5";
    public static final String CODE_6 = "6";

    /**
     * OFFLINE_MODE.equals(x) returns false when x is null, whereas x.equals(OFFLINE_MODE) throws
     * NullPointerException. Putting the constant first keeps that check usable for both mode
     * words.
     */
    public static final String OFFLINE_MODE = "OFFLINE";
    public static final String ONLINE_MODE = "ONLINE";

    // Tipos de Pagamento
    public static final String CODE_01 = "01";
    /**
     * These codes are zero-padded to two digits. "01" is not equal to "1", so CODE_01 never
     * matches SALE_CODE_1 or CODE_ONE_ALT. Unpadded input has to be padded first:
     * String.format("%02d", 1) gives "01".
     */
    public static final String CODE_02 = "02";
    public static final String CODE_03 = "03";
    public static final String CODE_04 = "04";
    public static final String CODE_05 = "05";
    public static final String CODE_10 = "10";
    public static final String CODE_11 = "11";
    public static final String CODE_12_ALT = "12";
    public static final String CODE_13_ALT = "13";
    /**
     * The group lists no "06" to "09" and no "14". A lookup that compares only against these
     * fields finds no match for those values.
     */
    public static final String CODE_15 = "15";
    public static final String CODE_16 = "16";
    public static final String CODE_17 = "17";
    public static final String CODE_18 = "18";
    public static final String CODE_19 = "19";
    /**
     * These are strings, so compareTo orders them by text, not by number. "99" sorts after "10",
     * but a one-digit "5" would also sort after "10".
     */
    public static final String CODE_99 = "99";

    /**
     * Each value repeats its own field name exactly, so the identifier used in code and the stored
     * or compared text are the same.
     */
    public static final String TYPE_I = "TYPE_I";
    public static final String TYPE_II = "TYPE_II";
    public static final String TYPE_III = "TYPE_III";

    // Status de Pedido
    public static final String OPENED_STATUS = "OPENED";
    /**
     * The nine order-status words carry no ordering in their text. Sorting them as strings gives
     * alphabetical order, not the order in which they are declared here.
     */
    public static final String START_STATUS = "START";
    public static final String DOING_STATUS = "DOING";
    public static final String CONCLUDED_STATUS = "CONCLUDED";
    public static final String NOTIFIED_STATUS = "NOTIFIED";
    /**
     * Spelled with one L, while IFOOD_CANCELLED, MERCHANT_CANCELLED and several CANCELLED_STATUS_n
     * fields use two. equals treats "CANCELED" and "CANCELLED" as different strings, so each
     * spelling is matched only by a field that holds that spelling.
     */
    public static final String CANCELED_STATUS = "CANCELED";
    public static final String TRANSFERRED_STATUS = "TRANSFERRED";
    /**
     * Holds the same text as IFOOD_DELIVERED, MERCHANT_DELIVERED and several DELIVERED_STATUS_n
     * fields, so a "DELIVERED" value matches all of them alike.
     */
    public static final String DELIVERED_STATUS = "DELIVERED";
    public static final String UPDATED_STATUS = "UPDATED";

    // Formatos de Impressão
    public static final String PDF_FORMAT = "PDF";
    /**
     * Format names are stored in upper case. A value read as "ppla" matches PPLA_FORMAT only
     * through equalsIgnoreCase.
     */
    public static final String PPLA_FORMAT = "PPLA";
    public static final String BPLB_FORMAT = "BPLB";

    // Chaves de Etiqueta
    public static final String COMPANY_NAME_KEY = "COMPANY_NAME";
    /**
     * Each label key holds its field name without the _KEY suffix. For example, PRODUCT_CODE_KEY
     * holds "PRODUCT_CODE".
     */
    public static final String PRODUCT_CODE_KEY = "PRODUCT_CODE";
    public static final String PRODUCT_NAME_KEY = "PRODUCT_NAME";
    /**
     * "PRODUCT_CODE_NAME" begins with the text of PRODUCT_CODE_KEY. A startsWith or contains test
     * for PRODUCT_CODE would therefore also accept this key, while equals keeps the two apart.
     */
    public static final String PRODUCT_CODE_NAME_KEY = "PRODUCT_CODE_NAME";
    public static final String PRODUCT_CATEGORY_KEY = "PRODUCT_CATEGORY";
    public static final String PRODUCT_VALUE_KEY = "PRODUCT_VALUE";

    public static final String TEXT_TYPE = "TEXT";
    /**
     * INT_ONE and INT_TWELVE are the only int fields in the class. They compare with == and can be
     * used in arithmetic without parsing.
     */
    public static final int INT_ONE = 1;
    /**
     * Like INT_ONE, this is a compile-time constant, so it can appear as a case label in a switch
     * on an int.
     */
    public static final int INT_TWELVE = 12;

    // Alinhamento
    public static final String LEFT_ALIGN = "L";
    /**
     * Alignment uses one upper-case letter per value. A switch on a String compares case labels
     * with equals, so a lowercase "c" would fall to the default branch rather than match
     * CENTER_ALIGN.
     */
    public static final String CENTER_ALIGN = "C";
    public static final String RIGHT_ALIGN = "R";
    
    /**
     * FLAG_1 and FLAG_2 hold the same text as SALE_CODE_1 and SALE_CODE_2. Only the field name
     * tells them apart, not the value.
     */
    public static final String FLAG_0 = "0";
    public static final String FLAG_1 = "1";
    public static final String FLAG_2 = "2";

    // Fontes de pedido
    public static final String PDV_SOURCE = "PDV";
    /**
     * Source names are upper-case words with no spaces. The twenty values across this group and
     * the partner group below are all different from one another, so a source string matches at
     * most one field in these two groups.
     */
    public static final String MYTAPP_SOURCE = "MYTAPP";
    public static final String EASYCHOPP_SOURCE = "EASYCHOPP";
    public static final String BEERPASS_SOURCE = "BEERPASS";
    public static final String ITAP_SOURCE = "ITAP";
    public static final String ENJOY_SOURCE = "ENJOY";
    
    // Fontes de parceiros
    public static final String IFOOD_SOURCE = "IFOOD";
    /**
     * IFOOD_SOURCE holds the same text as IFOOD_SOURCE_NAME and MERCHANT_IFOOD_NAME further down,
     * so a value matching one of them matches all three.
     */
    public static final String DELIVERY_MUCH_SOURCE = "DELIVERY_MUCH";
    public static final String ORDERS_MIBEZO_SOURCE = "ORDERS_MIBEZO";
    public static final String DELIVERY_PLUG_SOURCE = "DELIVERY_PLUG";
    public static final String DELIVERY_DIRETO_SOURCE = "DELIVERY_DIRETO";
    public static final String NEEMO_DELIVERY_SOURCE = "NEEMO_DELIVERY";
    public static final String UBER_EATS_SOURCE = "UBER_EATS";
    public static final String ACCON_DELIVERY_SOURCE = "ACCON_DELIVERY";
    public static final String ALLOY_DELIVERY_SOURCE = "ALLOY_DELIVERY";
    public static final String OPEN_DELIVERY_SOURCE = "OPEN_DELIVERY";
    /**
     * This is the only source value that starts with a digit. The field name spells the number out
     * because a Java identifier cannot begin with a digit.
     */
    public static final String NINETY_NINE_FOOD_SOURCE = "99FOOD";
    public static final String DELIVERY_VIP_SOURCE = "DELIVERY_VIP";
    public static final String MIXUE_SOURCE = "MIXUE";
    /**
     * It shares the MIBEZO suffix with ORDERS_MIBEZO_SOURCE, so an endsWith("MIBEZO") test accepts
     * both. Comparing the whole string with equals separates them.
     */
    public static final String VOUCHER_MIBEZO_SOURCE = "VOUCHER_MIBEZO";
    
    // Tipos de item
    public static final String ITEM_TYPE = "ITEM";
    /**
     * ITEM and TAX are the two item kinds listed here. A type equal to neither value matches no
     * constant in this group.
     */
    public static final String TAX_TYPE = "TAX";
    
    // Sumup endpoints and constants
    public static final String SUMUP_BASE_URL = "https://api.sumup.com/";
    /**
     * Joined to SUMUP_BASE_URL, whose trailing slash separates the two parts. The %s takes one
     * value: String.format(SUMUP_READERS_PATH, "M1") gives "v0.1/merchants/M1/readers".
     */
    public static final String SUMUP_READERS_PATH = "v0.1/merchants/%s/readers";
    public static final String SUMUP_CHECKOUT_PATH = "v0.1/terminals/%s/checkout";
    /**
     * This path has no placeholder. String.format ignores extra arguments, so formatting it with
     * an id returns the text unchanged.
     */
    public static final String SUMUP_TRANSACTIONS_PATH = "v0.1/me/transactions";
    
    // Bling TEF endpoints and constants
    public static final String BLING_TEF_BASE_URL = "https://us-central1-bling-tef.cloudfunctions.net/app/";
    /**
     * Goes under BLING_TEF_BASE_URL, which ends in a slash. Formatting with "P9" gives
     * "pos-link/P9".
     */
    public static final String POS_LINK_PATH = "pos-link/%s";
    /**
     * Same text as TRANSACTIONS_PATH_2 in the block further down. They are separate fields and can
     * be edited independently.
     */
    public static final String TRANSACTIONS_PATH = "transactions";
    
    /**
     * Unlike the base URLs above, the host here is a %s placeholder, and the port is part of the
     * template. The template ends in a slash, so SYNC_PATH or CANCEL_PATH appended after
     * formatting sits directly under it.
     */
    public static final String THIRD_ORDER_URL_FORMAT = "http://%s:19971/third/order/";
    public static final String SYNC_PATH = "sync";
    public static final String CANCEL_PATH = "cancel";

    // Mixue constants
    public static final String MIXUE_IMAGE_FILE = "mixue.png";

    public static final String NEW_PERSON_PATH = "newPerson";
    /**
     * Among the paths in this block, only CREDIT_DATA_PATH, CONSUMPTION_PATH and FULL_EXTRACT_PATH
     * contain a %s. Each of those takes exactly one argument, for example "getCreditData/42" for
     * 42.
     */
    public static final String CREDIT_DATA_PATH = "getCreditData/%s";
    public static final String ADD_CREDIT_PATH = "addCredit";
    public static final String REMOVE_CREDIT_PATH = "removeCredit";
    public static final String ALL_CONSUMPTION_PATH = "getAllConsumption";
    public static final String CONFIRM_SYNC_PATH = "confirmSync";
    public static final String CUSTOMERS_NO_SYNC_PATH = "getCustomersNoSync";
    public static final String BUY_PRODUCTS_PATH = "buyProducts";
    public static final String SET_CUSTOMER_SYNC_PATH = "setCustomerSync";
    public static final String CONSUMPTION_PATH = "getConsumption/%s";
    public static final String FULL_EXTRACT_PATH = "getFullExtractByDocument/%s";
    public static final String REVERSAL_SALE_PATH = "reversalSale";
    public static final String OPERATION_TYPE_PATH = "getOperationType";
    public static final String ALL_CUSTOMERS_PATH = "getAllCustomers";

    /**
     * No path in this block has a placeholder, so each is used exactly as written. The names mix
     * English and Portuguese words, and ADD_SALE_BATCH_PATH begins with a capital letter.
     */
    public static final String POST_PAID_DISCOUNT_PATH = "applyPostPaidDiscount";
    public static final String ADD_CLIENTE_PATH = "addCliente";
    public static final String GET_CLIENTES_PATH = "getClientes";
    public static final String GET_CREDITO_PATH = "getCredito";
    public static final String ADD_CREDITO_PATH = "addCredito";
    public static final String ADD_DEBITO_PATH = "addDebito";
    public static final String PENDING_TRANSACTIONS_PATH = "getTransacoesPendentes";
    public static final String PENDING_BRANCH_PAYMENT_PATH = "getTransacoesPendentesPagamentoFilial";
    public static final String ADD_SALE_BATCH_PATH = "AddVendaLote";
    public static final String ESTORNAR_COUPON_PATH = "estornarCupomVenda";
    public static final String ESTORNAR_BATCH_PATH = "estornarLoteVenda";
    public static final String ESTORNAR_TRANSACTION_PATH = "estornarTransacaoVenda";
    public static final String TRANSACTIONS_BY_CPF_PATH = "getTransacoesClienteCPF";
    public static final String ADD_PAYMENT_TRANSACTIONS_PATH = "addPagamentoTransacoes";
    public static final String ADD_TAG_PATH = "addTAG";
    public static final String REMOVE_TAG_PATH = "removeTAG";

    /**
     * This _2 block repeats the text of the unsuffixed block above, field for field, so both
     * blocks build the same path strings. Because they are separate constants, changing one block
     * does not change the other.
     */
    public static final String NEW_PERSON_PATH_2 = "newPerson";
    public static final String CREDIT_DATA_PATH_2 = "getCreditData/%s";
    public static final String ADD_CREDIT_PATH_2 = "addCredit";
    public static final String REMOVE_CREDIT_PATH_2 = "removeCredit";
    public static final String ALL_CONSUMPTION_PATH_2 = "getAllConsumption";
    public static final String CONFIRM_SYNC_PATH_2 = "confirmSync";
    public static final String CUSTOMERS_NO_SYNC_PATH_2 = "getCustomersNoSync";
    public static final String BUY_PRODUCTS_PATH_2 = "buyProducts";
    public static final String SET_CUSTOMER_SYNC_PATH_2 = "setCustomerSync";
    public static final String CONSUMPTION_PATH_2 = "getConsumption/%s";
    public static final String FULL_EXTRACT_PATH_2 = "getFullExtractByDocument/%s";
    public static final String REVERSAL_SALE_PATH_2 = "reversalSale";
    public static final String OPERATION_TYPE_PATH_2 = "getOperationType";
    public static final String ALL_CUSTOMERS_PATH_2 = "getAllCustomers";

    /**
     * The _3 block repeats the same texts again but has thirteen fields, with no
     * OPERATION_TYPE_PATH_3. FULL_EXTRACT and CONSUMPTION appear in swapped order, which has no
     * effect on constants.
     */
    public static final String NEW_PERSON_PATH_3 = "newPerson";
    public static final String CREDIT_DATA_PATH_3 = "getCreditData/%s";
    public static final String ADD_CREDIT_PATH_3 = "addCredit";
    public static final String REMOVE_CREDIT_PATH_3 = "removeCredit";
    public static final String ALL_CONSUMPTION_PATH_3 = "getAllConsumption";
    public static final String CONFIRM_SYNC_PATH_3 = "confirmSync";
    public static final String CUSTOMERS_NO_SYNC_PATH_3 = "getCustomersNoSync";
    public static final String BUY_PRODUCTS_PATH_3 = "buyProducts";
    public static final String SET_CUSTOMER_SYNC_PATH_3 = "setCustomerSync";
    public static final String FULL_EXTRACT_PATH_3 = "getFullExtractByDocument/%s";
    public static final String CONSUMPTION_PATH_3 = "getConsumption/%s";
    public static final String REVERSAL_SALE_PATH_3 = "reversalSale";
    public static final String ALL_CUSTOMERS_PATH_3 = "getAllCustomers";

    // Enjoy API endpoints
    public static final String RFID_CHECKIN_PATH = "rfid/%s/checkin";
    /**
     * RFID paths start with the segment "rfid" and tab paths with "tabs". Each takes an id in %s:
     * String.format(TAB_CHECKIN_PATH, "7") gives "tabs/7/checkin".
     */
    public static final String TAB_CHECKIN_PATH = "tabs/%s/checkin";
    public static final String RFID_PATH = "rfid";
    /**
     * This value is singular "tab", while every other tab path in this group uses "tabs". In the
     * same way, RFID_PATH is "rfid" and RFIDS_PATH is "rfids/%s".
     */
    public static final String TAB_PATH = "tab";
    public static final String RFID_RESET_PATH = "rfid/%s/reset";
    public static final String TAB_RESET_PATH = "tabs/%s/reset";
    public static final String RFID_CUSTOMERS_PATH = "rfid/%s/customers";
    public static final String TAB_CUSTOMERS_PATH = "tabs/%s/customers";
    public static final String CUSTOMER_CHECKIN_PATH = "customers/%s/checkin";
    public static final String RFIDS_PATH = "rfids/%s";
    public static final String TABS_PATH = "tabs/%s";
    public static final String CUSTOMERS_PATH = "customers/%s";
    public static final String RFID_RECHARGES_PATH = "rfid/%s/recharges";
    public static final String TAB_RECHARGES_PATH = "tabs/%s/recharges";
    /**
     * The customer path ends in singular "recharge", while RFID_RECHARGES_PATH and
     * TAB_RECHARGES_PATH end in "recharges".
     */
    public static final String CUSTOMER_RECHARGE_PATH = "customers/%s/recharge";
    /**
     * This value already carries a query string, so any further parameter has to be joined with
     * '&', not another '?'. The sources value lists two names separated by a comma.
     */
    public static final String RFID_LIST_SOURCES = "rfid?sources=MIBEZO,enjoy";
    public static final String TABS_LIST_SOURCES = "tabs?sources=MIBEZO,enjoy";
    /**
     * This list uses the same query form but names a single source, unlike RFID_LIST_SOURCES.
     */
    public static final String RFID_LIST_ENJOY = "rfid?sources=enjoy";
    public static final String TABS_LIST_ENJOY = "tabs?sources=enjoy";
    public static final String TRANSACTIONS_PATH_2 = "transactions";
    public static final String RFID_CHECKOUT_PATH = "rfid/%s/checkout";
    public static final String TAB_CHECKOUT_PATH = "tabs/%s/checkout";
    public static final String CUSTOMER_CHECKOUT_PATH = "customers/%s/checkout";
    public static final String RFID_TRANSACTIONS_PATH = "rfid/%s/transactions";
    public static final String TAB_TRANSACTIONS_PATH = "tabs/%s/transactions";
    public static final String CUSTOMER_TRANSACTIONS_PATH = "customers/%s/transactions";
    /**
     * Takes two placeholders, filled in order: String.format(RFID_TRANSACTION_PATH, "A", "B")
     * gives "rfid/A/transactions/B". Passing only one argument throws
     * MissingFormatArgumentException.
     */
    public static final String RFID_TRANSACTION_PATH = "rfid/%s/transactions/%s";
    public static final String TAB_TRANSACTION_PATH = "tabs/%s/transactions/%s";
    public static final String CUSTOMER_TRANSACTION_PATH = "customers/%s/transactions/%s";
    /**
     * The three _2 fields hold the same text as RFID_TRANSACTIONS_PATH, TAB_TRANSACTIONS_PATH and
     * CUSTOMER_TRANSACTIONS_PATH above.
     */
    public static final String RFID_TRANSACTIONS_PATH_2 = "rfid/%s/transactions";
    public static final String TAB_TRANSACTIONS_PATH_2 = "tabs/%s/transactions";
    public static final String CUSTOMER_TRANSACTIONS_PATH_2 = "customers/%s/transactions";
    public static final String USERS_TRANSACTIONS_PATH = "transactions/users";

    // ifood API endpoints
    public static final String IFOOD_BASE_URL = "https://pos-api.ifood.com.br/";
    /**
     * Each path under IFOOD_BASE_URL carries its own version prefix: v3.0 for polling, orders and
     * cancellation, v1.0 for acknowledgment and most statuses, and v2.0 for readyToDeliver. The
     * colon is literal text, because String.format only treats % as special.
     */
    public static final String IFOOD_POLLING_PATH = "v3.0/events:polling";
    public static final String IFOOD_ACK_PATH = "v1.0/events/acknowledgment";
    public static final String IFOOD_ORDER_PATH = "v3.0/orders/%s";
    public static final String IFOOD_INTEGRATION_STATUS_PATH = "v1.0/orders/%s/statuses/integration";
    public static final String IFOOD_CONFIRMATION_STATUS_PATH = "v1.0/orders/%s/statuses/confirmation";
    public static final String IFOOD_DISPATCH_STATUS_PATH = "v1.0/orders/%s/statuses/dispatch";
    public static final String IFOOD_DELIVERY_STATUS_PATH = "v1.0/orders/%s/statuses/delivery";
    public static final String IFOOD_READY_STATUS_PATH = "v2.0/orders/%s/statuses/readyToDeliver";
    public static final String IFOOD_CANCEL_REQUEST_PATH = "v3.0/orders/%s/statuses/cancellationRequested";
    
    // ifood Order Status
    public static final String IFOOD_PLACED = "PLACED";
    /**
     * IFOOD_CONCLUDED and IFOOD_DELIVERED hold the same text as CONCLUDED_STATUS and
     * DELIVERED_STATUS in the common group.
     */
    public static final String IFOOD_INTEGRATED = "INTEGRATED";
    public static final String IFOOD_CONFIRMED = "CONFIRMED";
    public static final String IFOOD_DISPATCHED = "DISPATCHED";
    public static final String IFOOD_READY_TO_DELIVER = "READY_TO_DELIVER";
    public static final String IFOOD_DELIVERED = "DELIVERED";
    public static final String IFOOD_CONCLUDED = "CONCLUDED";
    /**
     * "REJECT" and "REJECTED" are different strings, so IFOOD_REJECT does not match
     * REJECTED_STATUS through equals.
     */
    public static final String IFOOD_REJECT = "REJECT";
    public static final String IFOOD_CANCELLED = "CANCELLED";
    
    // ifood Types
    public static final String IFOOD_DELIVERY_TYPE = "DELIVERY";
    public static final String IFOOD_TAKEOUT_TYPE = "TAKEOUT";
    public static final String IFOOD_INDOOR_TYPE = "INDOOR";
    public static final String IFOOD_MERCHANT_TYPE = "MERCHANT";
    /**
     * Same text as IFOOD_SOURCE and MERCHANT_IFOOD_NAME.
     */
    public static final String IFOOD_SOURCE_NAME = "IFOOD";
    public static final String IFOOD_NOT_APPLICABLE = "NOT_APPLICABLE";

    // Merchant API endpoints
    public static final String MERCHANT_API_BASE_URL = "https://merchant-api.ifood.com.br/";
    /**
     * Unlike the paths under IFOOD_BASE_URL, these begin with a module segment (order, merchant or
     * shipping) and then a version.
     */
    public static final String MERCHANT_POLLING_PATH = "order/v1.0/events:polling";
    public static final String MERCHANT_ACK_PATH = "order/v1.0/events/acknowledgment";
    public static final String MERCHANT_ORDER_PATH = "order/v1.0/orders/%s";
    /**
     * The placeholder here sits after "merchants/", as it does in MERCHANT_DELIVERY_AVAIL_PATH and
     * MERCHANT_SHIPPING_ORDERS_PATH. The other paths in this group put it after "orders/".
     */
    public static final String MERCHANT_STATUS_PATH = "merchant/v1.0/merchants/%s/status";
    public static final String MERCHANT_CONFIRM_PATH = "order/v1.0/orders/%s/confirm";
    public static final String MERCHANT_START_PREP_PATH = "order/v1.0/orders/%s/startPreparation";
    public static final String MERCHANT_DISPATCH_PATH = "order/v1.0/orders/%s/dispatch";
    public static final String MERCHANT_READY_PICKUP_PATH = "order/v1.0/orders/%s/readyToPickup";
    public static final String MERCHANT_REQUEST_CANCEL_PATH = "order/v1.0/orders/%s/requestCancellation";
    public static final String MERCHANT_ACCEPT_CANCEL_PATH = "order/v1.0/orders/%s/acceptCancellation";
    public static final String MERCHANT_DENY_CANCEL_PATH = "order/v1.0/orders/%s/denyCancellation";
    public static final String MERCHANT_DELIVERY_AVAIL_PATH = "shipping/v1.0/merchants/%s/deliveryAvailabilities";
    public static final String MERCHANT_REQUEST_DRIVER_PATH = "shipping/v1.0/orders/%s/requestDriver";
    public static final String MERCHANT_TRACKING_PATH = "order/v1.0/orders/%s/tracking";
    public static final String MERCHANT_SHIPPING_ORDERS_PATH = "shipping/v1.0/merchants/%s/orders";
    public static final String MERCHANT_CONFIRM_ADDRESS_PATH = "shipping/v1.0/orders/%s/userConfirmAddress";
    public static final String MERCHANT_ADDRESS_CHANGE_PATH = "shipping/v1.0/orders/%s/deliveryAddressChangeRequest";
    public static final String MERCHANT_ACCEPT_ADDRESS_PATH = "shipping/v1.0/orders/%s/acceptDeliveryAddressChange";
    public static final String MERCHANT_DENY_ADDRESS_PATH = "shipping/v1.0/orders/%s/denyDeliveryAddressChange";
    public static final String MERCHANT_SHIPPING_CANCEL_PATH = "shipping/v1.0/orders/%s/cancel";
    
    // Merchant Order Status
    public static final String MERCHANT_PLACED = "PLACED";
    public static final String MERCHANT_CONFIRMED = "CONFIRMED";
    /**
     * Same text as PREPARATION_STARTED_STATUS and PREPARATION_STARTED_STATUS_2, so one value
     * matches all three.
     */
    public static final String MERCHANT_PREPARATION_STARTED = "PREPARATION_STARTED";
    public static final String MERCHANT_READY_TO_PICKUP = "READY_TO_PICKUP";
    public static final String MERCHANT_DISPATCHED = "DISPATCHED";
    public static final String MERCHANT_DELIVERED = "DELIVERED";
    public static final String MERCHANT_CONCLUDED = "CONCLUDED";
    public static final String MERCHANT_CANCELLED = "CANCELLED";
    
    // Merchant Delivery/Shipping Status
    public static final String DELIVERY_GROUP_ASSIGNED = "DELIVERY_GROUP_ASSIGNED";
    public static final String DELIVERY_GROUP_DISMISSED = "DELIVERY_GROUP_DISMISSED";
    /**
     * Same text as PICKUP_AREA_ASSIGNED_STATUS further down.
     */
    public static final String PICKUP_AREA_ASSIGNED = "PICKUP_AREA_ASSIGNED";
    public static final String ASSIGN_DRIVER = "ASSIGN_DRIVER";
    public static final String GOING_TO_ORIGIN = "GOING_TO_ORIGIN";
    public static final String ARRIVED_AT_ORIGIN = "ARRIVED_AT_ORIGIN";
    public static final String COLLECTED = "COLLECTED";
    public static final String ARRIVED_AT_DESTINATION = "ARRIVED_AT_DESTINATION";
    /**
     * From here on, several values carry a DELIVERY_ prefix that the field name leaves out;
     * RETURNING_TO_ORIGIN, for example, holds "DELIVERY_RETURNING_TO_ORIGIN". Compare against the
     * field's value, not its name.
     */
    public static final String RETURNING_TO_ORIGIN = "DELIVERY_RETURNING_TO_ORIGIN";
    public static final String RETURNED_TO_ORIGIN = "DELIVERY_RETURNED_TO_ORIGIN";
    public static final String DELIVERY_CANCELLATION_REQUESTED = "DELIVERY_CANCELLATION_REQUESTED";
    public static final String DROP_CODE_REQUESTED = "DELIVERY_DROP_CODE_REQUESTED";
    public static final String DROP_CODE_VALIDATION_SUCCESS = "DELIVERY_DROP_CODE_VALIDATION_SUCCESS";
    public static final String ADDRESS_CHANGE_REQUESTED = "DELIVERY_ADDRESS_CHANGE_REQUESTED";
    public static final String ADDRESS_CHANGE_USER_CONFIRMED = "DELIVERY_ADDRESS_CHANGE_USER_CONFIRMED";
    public static final String ADDRESS_CHANGE_ACCEPTED = "DELIVERY_ADDRESS_CHANGE_ACCEPTED";
    public static final String ADDRESS_CHANGE_DENIED = "DELIVERY_ADDRESS_CHANGE_DENIED";
    
    // Merchant Driver Request Status
    @Deprecated
    public static final String DRIVER_AVAILABILITY_REQUEST = "REQUEST_DRIVER_AVAILABILITY";
    public static final String REQUEST_DRIVER_STATUS = "REQUEST_DRIVER";
    public static final String REQUEST_DRIVER_SUCCESS = "REQUEST_DRIVER_SUCCESS";
    public static final String REQUEST_DRIVER_FAILED = "REQUEST_DRIVER_FAILED";
    public static final String CANCELLATION_REQUEST_ACCEPTED = "DELIVERY_CANCELLATION_REQUEST_ACCEPTED";
    public static final String CANCELLATION_REQUEST_REJECTED = "DELIVERY_CANCELLATION_REQUEST_REJECTED";
    
    // Merchant Preparation Status
    public static final String RETURN_TO_STORE = "RETURN_TO_STORE";
    public static final String PATCH_REQUESTED = "PATCH_REQUESTED";
    public static final String PATCH_REQUEST_CANCELLED = "PATCH_REQUEST_CANCELLED";
    public static final String PATCH_COMMITTED = "PATCH_COMMITTED";
    /**
     * "PATCH_COMMITTED_FAILED" begins with the text of PATCH_COMMITTED, so a startsWith test
     * accepts both. equals tells them apart.
     */
    public static final String PATCH_COMMITTED_FAILED = "PATCH_COMMITTED_FAILED";
    public static final String ORDER_PATCHED = "ORDER_PATCHED";
    public static final String RECOMMENDED_PREPARATION_START = "RECOMMENDED_PREPARATION_START";
    public static final String PREPARATION_STARTED_STATUS = "PREPARATION_STARTED";
    /**
     * The field name is shortened, but the value spells out PREPARATION in full.
     */
    public static final String CONSUMER_PREP_TIME_REQUESTED = "CONSUMER_PREPARATION_TIME_REQUESTED";
    public static final String CHANGE_PREP_TIME = "CHANGE_PREPARATION_TIME";
    public static final String BOX_ASSIGNED = "BOX_ASSIGNED";
    
    // Merchant Cancellation Status
    public static final String CANCELLATION_REQUESTED_STATUS = "CANCELLATION_REQUESTED";
    public static final String CANCELLATION_REQUEST_FAILED = "CANCELLATION_REQUEST_FAILED";
    /**
     * "CANCELLATION_REQUESTED" appears inside this value and inside
     * DELIVERY_CANCELLATION_REQUESTED, so contains or endsWith matches all three. Only equals
     * picks out a single one.
     */
    public static final String CONSUMER_CANCELLATION_REQUESTED = "CONSUMER_CANCELLATION_REQUESTED";
    public static final String CONSUMER_CANCELLATION_ACCEPTED = "CONSUMER_CANCELLATION_ACCEPTED";
    public static final String CONSUMER_CANCELLATION_DENIED = "CONSUMER_CANCELLATION_DENIED";
    // Merchant Schedule Types
    public static final String MERCHANT_DELIVERY_TYPE = "DELIVERY";
    /**
     * These schedule-type values hold the same text as the IFOOD_*_TYPE fields above, including
     * NOT_APPLICABLE.
     */
    public static final String MERCHANT_TAKEOUT_TYPE = "TAKEOUT";
    public static final String MERCHANT_INDOOR_TYPE = "INDOOR";
    public static final String MERCHANT_MERCHANT_TYPE = "MERCHANT";
    public static final String MERCHANT_IFOOD_NAME = "IFOOD";
    public static final String MERCHANT_NOT_APPLICABLE = "NOT_APPLICABLE";
    /**
     * IMMEDIATE and SCHEDULED are the two schedule words in this group. SCHEDULED also appears as
     * SCHEDULED_TYPE_2 and SCHEDULED_TYPE_3.
     */
    public static final String IMMEDIATE_SCHEDULE = "IMMEDIATE";
    public static final String SCHEDULED_TYPE = "SCHEDULED";

    // DeliveryMuch API endpoints
    public static final String DELIVERYMUCH_BASE_URL = "https://api.deliverymuch.com.br/";
    public static final String DELIVERYMUCH_ORDERS_PATH = "orders";
    /**
     * Each order path under DELIVERYMUCH_BASE_URL takes the order id in %s, and each company path
     * takes the company id. DELIVERYMUCH_ORDERS_PATH has no placeholder.
     */
    public static final String DELIVERYMUCH_RECEIVE_PATH = "orders/%s/receive";
    public static final String DELIVERYMUCH_ACCEPT_PATH = "orders/%s/accept";
    public static final String DELIVERYMUCH_READY_PATH = "orders/%s/ready";
    public static final String DELIVERYMUCH_CANCEL_PATH = "orders/%s/cancel";
    public static final String DELIVERYMUCH_COMPANY_PATH = "companies/%s";
    public static final String DELIVERYMUCH_ONLINE_PATH = "companies/%s/online";
    public static final String DELIVERYMUCH_OFFLINE_PATH = "companies/%s/offline";

    // DeliveryMuch Order Types
    public static final String DELIVERY_TYPE_2 = "DELIVERY";
    public static final String PICKUP_TYPE = "PICKUP";
    
    // DeliveryMuch Order Status
    public static final String OPENED_STATUS_2 = "OPENED";
    public static final String WAITING_PAYMENT = "WAITING_PAYMENT";
    public static final String WAITING_COMPANY = "WAITING_COMPANY";
    public static final String INTEGRATED_STATUS_2 = "INTEGRATED";
    public static final String CONFIRMED_STATUS_2 = "CONFIRMED";
    public static final String READY_STATUS_3 = "READY";
    public static final String DELIVERED_STATUS_3 = "DELIVERED";
    public static final String CLOSED_STATUS = "CLOSED";
    /**
     * One L, matching CANCELED_STATUS but not the CANCELLED_STATUS_n fields.
     */
    public static final String CANCELED_STATUS_2 = "CANCELED";
    
    /**
     * These three paths share the "integrations/sale/%s/" prefix and differ only in the last
     * segment. TOTEM_CLOSED_PATH has no placeholder.
     */
    public static final String SALE_INTEGRATED_PATH = "integrations/sale/%s/integrated";
    public static final String SALE_CONFIRMED_PATH = "integrations/sale/%s/confirmed";
    public static final String SALE_REJECTED_PATH = "integrations/sale/%s/rejected";
    public static final String TOTEM_CLOSED_PATH = "integrations/totem/closed";
    
    public static final String PLACED_STATUS_2 = "PLACED";
    public static final String INTEGRATED_STATUS_3 = "INTEGRATED";
    public static final String CONFIRMED_STATUS_3 = "CONFIRMED";
    public static final String REJECTED_STATUS = "REJECTED";
    
    public static final String SALE_PATH = "sale";

    // deliveryPlug API endpoints
    public static final String DELIVERY_PLUG_BASE_URL = "https://api.deliveryplug.com.br/";
    public static final String SALE_STATUS_PATH = "sale/status/%s";
    public static final String SALE_ID_PATH = "sale/%s";
    /**
     * The segment order differs from SALE_STATUS_PATH. Formatting both with "9" gives
     * "sale/9/status" here and "sale/status/9" there, so swapping the two fields changes the
     * request path.
     */
    public static final String SALE_ID_STATUS_PATH = "sale/%s/status";
    
    // deliveryPlug Order Types
    public static final String DIRETO_DELIVERY_TYPE = "DELIVERY";
    /**
     * TAKE_AWAY and CONSUME are separate words from the TAKEOUT and INDOOR values used by other
     * partners. equals does not treat them as the same.
     */
    public static final String TAKE_AWAY_TYPE = "TAKE_AWAY";
    public static final String CONSUME_TYPE = "CONSUME";
    
    // deliveryPlug Order Status
    public static final String PLACED_STATUS_3 = "PLACED";
    public static final String CONFIRMED_STATUS_4 = "CONFIRMED";
    public static final String DISPATCHED_STATUS_2 = "DISPATCHED";
    public static final String DELIVERED_STATUS_4 = "DELIVERED";
    public static final String CONCLUDED_STATUS_2 = "CONCLUDED";
    public static final String REJECT_STATUS = "REJECT";
    public static final String CANCELLED_STATUS_3 = "CANCELLED";

    // direto API endpoints
    public static final String DIRETO_BASE_URL = "https://deliverydireto.com.br/admin-api/v1/";
    /**
     * DIRETO_BASE_URL already ends in a version segment, so these paths carry none.
     */
    public static final String DIRETO_ORDERS_PATH = "orders";
    public static final String DIRETO_ORDER_STATUS_PATH = "orders/%s/status";

    // rappi API endpoints
    public static final String RAPPI_BASE_URL = "https://services.rappi.com.br/api/v2/restaurants-integrations-public-api/";
    public static final String RAPPI_ORDERS_PATH = "orders";
    public static final String RAPPI_ORDER_EVENTS_PATH = "orders/%s/events";
    public static final String RAPPI_ORDER_TAKE_PATH = "orders/%s/take";
    public static final String RAPPI_ORDER_REJECT_PATH = "orders/%s/reject";
    /**
     * The path uses hyphens, "ready-for-pickup", while READY_FOR_PICKUP_STATUS uses underscores.
     * The two texts never match each other.
     */
    public static final String RAPPI_ORDER_READY_PATH = "orders/%s/ready-for-pickup";
    public static final String RAPPI_STORE_CHECKIN_PATH = "stores-pa/%s/check-in-code";
    public static final String RAPPI_AVAILABILITY_PATH = "availability/stores";
    
    // rappi Order Types
    public static final String DELIVERY_TAG = "delivery";
    /**
     * The order tags in this group are lowercase, unlike the upper-case status words that follow.
     */
    public static final String MARKETPLACE_TAG = "marketplace";
    public static final String PICKUP_TAG = "pickup";
    
    // rappi Order Status
    public static final String CREATED_STATUS = "CREATED";
    public static final String READY_STATUS_4 = "READY";
    public static final String SENT_STATUS = "SENT";
    public static final String TAKEN_STATUS = "TAKEN";
    public static final String REJECTED_STATUS_2 = "REJECTED";
    public static final String TIMEOUT_STATUS = "TIMEOUT";
    public static final String READY_FOR_PICKUP_STATUS = "READY_FOR_PICKUP";
    public static final String DISPATCHED_STATUS_3 = "DISPATCHED";
    public static final String DELIVERED_STATUS_5 = "DELIVERED";
    public static final String CONCLUDED_STATUS_3 = "CONCLUDED";
    /**
     * "CANCEL" is a prefix of both the CANCELED and the CANCELLED spellings used elsewhere, so
     * startsWith("CANCEL") accepts all of them. equals accepts only this exact word.
     */
    public static final String CANCEL_STATUS = "CANCEL";

    // neemo API endpoints
    public static final String NEEMO_BASE_URL = "https://deliveryapp.neemo.com.br/api/integration/v1/";
    public static final String NEEMO_ORDER_PATH = "order";
    public static final String NEEMO_MASTER_ORDERS_PATH = "order/master/orders";
    public static final String NEEMO_ORDER_ID_PATH = "order/%s";
    /**
     * Same text as NEEMO_ORDER_ID_PATH. Formatting either with the same id gives the same path.
     */
    public static final String NEEMO_ORDER_ID_PATH_2 = "order/%s";

    public static final String UBER_BASE_URL = "https://api.uber.com/";
    public static final String UBER_CREATED_ORDERS_PATH = "v1/eats/stores/%s/created-orders";
    public static final String UBER_CANCELED_ORDERS_PATH = "v1/eats/stores/%s/canceled-orders";
    /**
     * Paths under UBER_BASE_URL carry their own version. This one uses v2, and the others in this
     * group use v1.
     */
    public static final String UBER_ORDER_PATH = "v2/eats/order/%s";
    public static final String UBER_ACCEPT_PATH = "v1/eats/orders/%s/accept_pos_order";
    public static final String UBER_DENY_PATH = "v1/eats/orders/%s/deny_pos_order";
    public static final String UBER_CANCEL_PATH = "v1/eats/orders/%s/cancel";
    public static final String UBER_DELIVERY_STATUS_PATH = "v1/eats/orders/%s/restaurantdelivery/status";
    
    public static final String CREATED_STATUS_2 = "CREATED";
    public static final String ACCEPTED_STATUS = "ACCEPTED";
    public static final String DENIED_STATUS = "DENIED";
    public static final String DISPATCHED_STATUS_4 = "DISPATCHED";
    public static final String DELIVERED_STATUS_6 = "DELIVERED";
    public static final String FINISHED_STATUS = "FINISHED";
    public static final String CANCELED_STATUS_3 = "CANCELED";

    // Accon API endpoints
    public static final String ACCON_OPEN_BASE_URL = "https://opendelivery.accon.app/v1/";
    public static final String ACCON_BASE_URL = "https://api.accon.app/v1/";
    public static final String ACCON_PENDING_ORDER_PATH = "/order/pending";
    /**
     * Takes one order id. Formatting with "12" gives "order/12/next".
     */
    public static final String ACCON_ORDER_NEXT_PATH = "order/%s/next";
    
    public static final String CREATED_STATUS_3 = "CREATED";
    public static final String CONFIRMED_STATUS_5 = "CONFIRMED";
    public static final String READY_STATUS_5 = "READY";
    public static final String CONCLUDED_STATUS_4 = "CONCLUDED";
    public static final String CANCELLED_STATUS_4 = "CANCELLED";

    // Aiqfome API endpoints
    public static final String AIQFOME_BASE_URL = "https://purple-box.aiqfome.com/alfredo/";
    public static final String AIQFOME_ORDERS_PATH = "orders";
    public static final String AIQFOME_ORDERS_SEARCH_PATH = "orders/search";
    public static final String AIQFOME_ORDERS_CANCELLED_PATH = "orders/cancelled";
    public static final String AIQFOME_ORDER_PATH = "orders/%s";
    /**
     * Both mark paths are fixed, with hyphenated names and no placeholder. Among the paths under
     * AIQFOME_BASE_URL, only AIQFOME_ORDER_PATH takes an id.
     */
    public static final String AIQFOME_MARK_READ_PATH = "orders/mark-as-read";
    public static final String AIQFOME_MARK_READY_PATH = "orders/mark-as-ready";
    

    public static final String CREATED_STATUS_4 = "CREATED";
    /**
     * "READ" is a prefix of "READY", so startsWith("READ") also accepts READY_STATUS_6. equals
     * keeps the two statuses apart.
     */
    public static final String READ_STATUS = "READ";
    public static final String READY_STATUS_6 = "READY";
    public static final String CANCELLED_STATUS_5 = "CANCELLED";

    // Pedepronto API endpoints
    public static final String PEDEPRONTO_BASE_URL = "https://api.pedepronto.com.br/v1/";
    /**
     * PEDEPRONTO_BASE_URL already ends in a version segment, so these paths carry none. The colon
     * in "events:polling" is literal text.
     */
    public static final String PEDEPRONTO_POLLING_PATH = "events:polling";
    public static final String PEDEPRONTO_ACK_PATH = "events/acknowledgment";
    public static final String PEDEPRONTO_ORDER_PATH = "orders/%s";
    public static final String PEDEPRONTO_CONFIRM_PATH = "orders/%s/confirm";
    public static final String PEDEPRONTO_PREPARING_PATH = "orders/%s/preparing";
    public static final String PEDEPRONTO_DISPATCH_PATH = "orders/%s/dispatch";
    public static final String PEDEPRONTO_DELIVERED_PATH = "orders/%s/delivered";
    public static final String PEDEPRONTO_READY_PICKUP_PATH = "orders/%s/readyForPickup";
    public static final String PEDEPRONTO_PICKED_UP_PATH = "orders/%s/pickedUp";
    public static final String PEDEPRONTO_REQUEST_CANCEL_PATH = "orders/%s/requestCancellation";
    public static final String PEDEPRONTO_ACCEPT_CANCEL_PATH = "orders/%s/acceptCancellation";
    public static final String PEDEPRONTO_DENY_CANCEL_PATH = "orders/%s/denyCancellation";
    public static final String PEDEPRONTO_MERCHANT_PATH = "merchant";
    public static final String PEDEPRONTO_MERCHANT_UPDATE_PATH = "merchantUpdate";
    
    public static final String CREATED_STATUS_5 = "CREATED";
    public static final String CONFIRMED_STATUS_6 = "CONFIRMED";
    public static final String PREPARATION_REQUESTED = "PREPARATION_REQUESTED";
    public static final String PREPARING_STATUS = "PREPARING";
    public static final String DISPATCHED_STATUS_5 = "DISPATCHED";
    public static final String READY_FOR_PICKUP_STATUS_2 = "READY_FOR_PICKUP";
    /**
     * Same text as PICKUP_AREA_ASSIGNED in the Merchant delivery group.
     */
    public static final String PICKUP_AREA_ASSIGNED_STATUS = "PICKUP_AREA_ASSIGNED";
    public static final String PICKED_UP_STATUS = "PICKED_UP";
    public static final String DELIVERED_STATUS_7 = "DELIVERED";
    public static final String CONCLUDED_STATUS_5 = "CONCLUDED";
    public static final String CANCELLATION_REQUESTED_STATUS_2 = "CANCELLATION_REQUESTED";
    public static final String CANCELLATION_REQUEST_DENIED = "CANCELLATION_REQUEST_DENIED";
    public static final String CANCELLED_STATUS_6 = "CANCELLED";
    
    public static final String ORDER_CANCELLATION_REQUEST = "ORDER_CANCELLATION_REQUEST";
    public static final String DELIVERY_TYPE_3 = "DELIVERY";
    public static final String TAKEOUT_TYPE_2 = "TAKEOUT";
    public static final String INDOOR_TYPE_2 = "INDOOR";
    public static final String MERCHANT_TYPE_2 = "MERCHANT";
    public static final String MARKETPLACE_TYPE = "MARKETPLACE";
    public static final String INSTANT_TYPE = "INSTANT";
    public static final String SCHEDULED_TYPE_2 = "SCHEDULED";
    public static final String PLACE_TYPE = "PLACE";

    // Alloy API endpoints
    public static final String ALLOY_BASE_URL = "https://api.alloy.al/api/delivery/";
    public static final String ALLOY_GET_ORDERS_PATH = "getorders";
    public static final String ALLOY_CHANGE_STATUS_PATH = "changestatus";
    public static final String ALLOY_CANCEL_PATH = "cancelaPedido";
    public static final String ALLOY_MOTOBOY_PATH = "sendToMotoboyService";

    // Alloy Status
    public static final String PLACED_STATUS_4 = "PLACED";
    public static final String CONFIRMED_STATUS_7 = "CONFIRMED";
    public static final String READY_STATUS_7 = "READY";
    public static final String DELIVERED_STATUS_8 = "DELIVERED";
    public static final String CANCELLED_STATUS_7 = "CANCELLED";

    // Anota API endpoints
    public static final String ANOTA_BASE_URL = "https://api-parceiros.anota.ai/partnerauth/";
    public static final String ANOTA_PING_LIST_PATH = "ping/list";
    public static final String ANOTA_PING_GET_PATH = "ping/get";
    public static final String ANOTA_ACCEPT_PATH = "order/accept";
    public static final String ANOTA_CANCEL_PATH = "order/cancel";
    public static final String ANOTA_READY_PATH = "order/ready";
    public static final String ANOTA_FINALIZE_PATH = "order/finalize";

    // Anota Status
    public static final String PLACED_STATUS_5 = "PLACED";
    public static final String CONFIRMED_STATUS_8 = "CONFIRMED";
    public static final String PREPARATION_STARTED_STATUS_2 = "PREPARATION_STARTED";
    public static final String READY_STATUS_8 = "READY";
    public static final String REJECTED_STATUS_3 = "REJECTED";
    public static final String CONCLUDED_STATUS_6 = "CONCLUDED";
    public static final String CANCELLED_STATUS_8 = "CANCELLED";
    public static final String CANCELLATION_REQUESTED_STATUS_3 = "CANCELLATION_REQUESTED";

    /**
     * CARDAPIOWEB_BASE_URL has no version segment, so each path starts with "v1/". Every path here
     * except CARDAPIOWEB_ORDERS_PATH takes an order id in %s.
     */
    public static final String CARDAPIOWEB_BASE_URL = "https://integracao.cardapioweb.com/api/partner/";
    public static final String CARDAPIOWEB_ORDERS_PATH = "v1/orders";
    public static final String CARDAPIOWEB_ORDER_PATH = "v1/orders/%s";
    public static final String CARDAPIOWEB_CONFIRM_PATH = "v1/orders/%s/confirm";
    public static final String CARDAPIOWEB_START_PREP_PATH = "v1/orders/%s/start_preparation";
    public static final String CARDAPIOWEB_READY_PATH = "v1/orders/%s/ready";
    public static final String CARDAPIOWEB_DELIVERED_PATH = "v1/orders/%s/delivered";
    public static final String CARDAPIOWEB_FINALIZE_PATH = "v1/orders/%s/finalize";
    public static final String CARDAPIOWEB_CANCEL_PATH = "v1/orders/%s/cancel";
    
    public static final String PENDING_PAYMENT = "PENDING_PAYMENT";
    public static final String PENDING_ONLINE_PAYMENT = "PENDING_ONLINE_PAYMENT";
    public static final String WAITING_CONFIRMATION = "WAITING_CONFIRMATION";
    /**
     * "SCHEDULED_CONFIRMED" contains "CONFIRMED", so contains("CONFIRMED") also matches
     * CONFIRMED_STATUS_9. equals distinguishes the two.
     */
    public static final String SCHEDULED_CONFIRMED = "SCHEDULED_CONFIRMED";
    public static final String CONFIRMED_STATUS_9 = "CONFIRMED";
    public static final String READY_STATUS_9 = "READY";
    public static final String RELEASED = "RELEASED";
    public static final String WAITING_TO_CATCH = "WAITING_TO_CATCH";
    public static final String DELIVERED_STATUS_9 = "DELIVERED";
    /**
     * CANCELING and CANCELED_STATUS_4 both use one L. They are separate statuses and differ in
     * their endings.
     */
    public static final String CANCELING = "CANCELING";
    public static final String CANCELED_STATUS_4 = "CANCELED";
    public static final String CLOSED_STATUS_2 = "CLOSED";
    
    public static final String DELIVERY_TYPE_4 = "DELIVERY";
    public static final String TAKEOUT_TYPE_3 = "TAKEOUT";
    public static final String ONSITE_TYPE = "ONSITE";
    public static final String CLOSED_TABLE = "CLOSED_TABLE";
    public static final String SCHEDULED_TYPE_3 = "SCHEDULED";
    public static final String MERCHANT_TYPE_3 = "MERCHANT";

    // Wabiz API endpoints
    public static final String WABIZ_BASE_URL = "https://delivery.wabiz.com.br/api/";
    public static final String WABIZ_PENDING_PATH = "v1/orders/pending";
    public static final String WABIZ_STATUS_PATH = "v1/orders/status";
    
    // Wabiz Status Codes
    public static final String CODE_1_ALT = "1";
    /**
     * These are single-digit codes from 1 to 7 that share text with SALE_CODE_n, PAYMENT_CODE_3,
     * CODE_4 and others. Since only the text is compared, a value "3" matches CODE_3_ALT,
     * SALE_CODE_3 and PAYMENT_CODE_3 alike.
     */
    public static final String CODE_2_ALT = "2";
    public static final String CODE_3_ALT = "3";
    public static final String CODE_4 = "4";
    public static final String CODE_5_ALT = "5";
    public static final String CODE_6_ALT = "6";
    public static final String CODE_7 = "7";
    
    // Wabiz Order Types
    public static final String DELIVERY_TYPE_5 = "DELIVERY";
    public static final String INTERNAL_DELIVERY_TYPE = "INTERNAL_DELIVERY";
    public static final String TABLE_TYPE = "TABLE";
    public static final String SCHEDULE_TYPE = "SCHEDULE";
    /**
     * SCHEDULEORDER is written as a single run of letters, with no underscore between SCHEDULE and
     * ORDER, so a value of "SCHEDULE_ORDER_DELIVERY" would not match.
     */
    public static final String SCHEDULEORDER_DELIVERY_TYPE = "SCHEDULEORDER_DELIVERY";
    public static final String SCHEDULEORDER_PICKUP_TYPE = "SCHEDULEORDER_PICKUP";

    public static final String ONPEDIDO_BASE_URL = "https://merchant-api.onpedido.com.br/v1/";
    public static final String ONPEDIDO_DELIVER_PATH = "orders/%s/deliver";

    public static final String QUERO_BASE_URL = "https://api.quero.io/orders/";
    /**
     * QUERO_BASE_URL already ends in "orders/", so the action paths begin directly with the id.
     * String.format(QUERO_CONFIRM_PATH, "5") gives "5/confirm", which follows the base as
     * orders/5/confirm.
     */
    public static final String QUERO_POLLING_PATH = "events:polling";
    public static final String EMPTY_STRING = "";
    public static final String QUERO_CONFIRM_PATH = "%s/confirm";
    public static final String QUERO_DISPATCH_PATH = "%s/dispatch";
    public static final String QUERO_DELIVERED_PATH = "%s/delivery-completed";
    public static final String QUERO_READY_PATH = "%s/ready-for-pickup";
    public static final String QUERO_REQUEST_CANCEL_PATH = "%s/request-cancellation";

    public static final String DOMINIO_BASE_URL = "https://dominiodasualoja.com.br/api/";
    /**
     * This path ends in a slash, so "pedido/" + "8" and String.format(DOMINIO_ORDER_ID_PATH, "8")
     * both give "pedido/8".
     */
    public static final String DOMINIO_ORDER_PATH = "pedido/";
    public static final String DOMINIO_ORDER_ID_PATH = "pedido/%s";
    public static final String CUSTOM_TYPE = "custom";

    /**
     * Lowercase like CUSTOM_TYPE above. It is compared with equals like the other type values.
     */
    public static final String RETIRAR_TYPE = "retirar";

    public static final String CODE_1_ALT2 = "1";
    public static final String CODE_2_ALT2 = "2";
    public static final String CODE_4_ALT = "4";
    public static final String CODE_5_ALT2 = "5";
    public static final String CODE_6_ALT2 = "6";
    /**
     * Declared last, though its value falls between the other codes in this group. Field order has
     * no effect on static final constants set from literals.
     */
    public static final String CODE_3_ALT2 = "3";

    public static final String DELIVERY1_BASE_URL = "https://delivery1.com.br/api/";
    public static final String DELIVERY1_ORDERS_PATH = "orders.json";
    /**
     * Every path under DELIVERY1_BASE_URL ends in ".json". The status paths put the order id
     * before "statuses/".
     */
    public static final String DELIVERY1_CONFIRM_PATH = "orders/%s/statuses/confirmation.json";
    public static final String DELIVERY1_DISPATCH_PATH = "orders/%s/statuses/dispatch.json";
    public static final String DELIVERY1_DELIVERED_PATH = "orders/%s/statuses/delivered.json";
    public static final String DELIVERY1_CANCEL_PATH = "orders/%s/statuses/cancellation.json";

    public static final String DELIVERY_TYPE_6 = "DELIVERY";
    /**
     * TOGO is a separate word from TAKEOUT and TAKE_AWAY, so none of the three values matches
     * another.
     */
    public static final String TOGO_TYPE = "TOGO";
    public static final String PLACED_STATUS_6 = "PLACED";
    public static final String CONFIRMED_STATUS_11 = "CONFIRMED";
    public static final String DISPATCHED_STATUS_6 = "DISPATCHED";
    public static final String DELIVERED_STATUS_11 = "DELIVERED";
    public static final String CANCELLED_STATUS_9 = "CANCELLED";

    public static final String MOBIZMENU_BASE_URL = "https://mobizmenu.com.br/gerente1/";
    /**
     * These paths under MOBIZMENU_BASE_URL are fixed script names with no placeholder, and they
     * are used exactly as written.
     */
    public static final String MOBIZ_NEW_ORDERS_PATH = "_pedidosNovos_mibezo.php";
    public static final String MOBIZ_CUSTOMER_PATH = "_dadosCliente_mibezo.php";
    public static final String MOBIZ_ORDER_DETAILS_PATH = "_detalhesPedido_mibezo.php";
    public static final String MOBIZ_STATUS_PATH = "_mudancaStatus_mibezo.php";
    public static final String MOBIZ_INTEGRATION_PATH = "_integracaoPedido_mibezo.php";
    public static final String MOBIZ_INTEGRATED_CLIENT_PATH = "_clienteIntegrado_mibezo.php";

    public static final String CODE_1_ALT3 = "1";
    public static final String CODE_2_ALT3 = "2";
    public static final String CODE_3_ALT3 = "3";
    public static final String CODE_4_ALT2 = "4";
    public static final String CODE_5_ALT3 = "5";

    /**
     * Both base URLs end in the same "opendelivery/v1/" suffix, so one relative path appended to
     * either gives URLs that differ only before that suffix.
     */
    public static final String DIDI_BASE_URL = "https://openapi.didi-food.com/v4/opendelivery/v1/";
    public static final String KEETA_BASE_URL = "https://open.mykeeta.com/api/open/opendelivery/v1/";

    public static final String BATCH_DECRYPT_PATH = "batchDecrypt";

    public static final String FOODY_BASE_URL = "https://app.foodydelivery.com/rest/1.2/";
    public static final String FOODY_CHECK_UPDATES_PATH = "orders/checkupdates";
    public static final String FOODY_ORDERS_PATH = "orders";
    /**
     * Same text as FOODY_ORDERS_PATH. FOODY_UPDATE_STATUS_PATH and FOODY_TRACKING_PATH put a fixed
     * word before the %s id.
     */
    public static final String FOODY_ORDERS_PATH_2 = "orders";
    public static final String FOODY_ORDER_PATH = "orders/%s";
    public static final String FOODY_UPDATE_STATUS_PATH = "orders/updatestatus/%s";
    public static final String FOODY_TRACKING_PATH = "orders/tracking/%s";

    /**
     * This is the only lowercase status group, and ON_GOING_STATUS is "onGoing". equals against
     * upper-case fields such as READY_STATUS_4 returns false, so these values only match text in
     * this exact case.
     */
    public static final String OPEN_STATUS = "open";
    public static final String READY_STATUS_11 = "ready";
    public static final String DISPATCHED_STATUS_7 = "dispatched";
    public static final String ACCEPTED_STATUS_2 = "accepted";
    public static final String ON_GOING_STATUS = "onGoing";
    public static final String DELIVERED_STATUS_12 = "delivered";
    public static final String REJECTED_STATUS_4 = "rejected";
    public static final String CLOSED_STATUS_3 = "closed";
    /**
     * The field name uses one L, but the value "cancelled" has two. Match on the value.
     */
    public static final String CANCELED_STATUS_6 = "cancelled";

}
