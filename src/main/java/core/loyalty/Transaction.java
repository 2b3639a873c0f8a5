/*
 * Holds one loyalty-service transaction and copies it into the application's own models.
 * fillInvoiceItem and fillInvoice write amount, quantity, unit value, product code and sale date
 * into an invoice Product or Combo, clearing taxes, discounts and item lists. Both rely on
 * computeRatio for a two-decimal unit price. equalsJson turns the transaction into a
 * CustomerCredit entry that carries the customer's balance. Dates arrive as text whose digits are
 * read as epoch milliseconds.
 */
package core.loyalty;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.model.JsonModel;
import core.d.c.h.product.ProductTax;
import core.data.model.customer.CustomerCredit;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.enums.StockOperation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.util.ArrayList;

public class Transaction implements JsonModel<Transaction> {


    @SerializedName("idTransacao")
    private String transactionId;

    @SerializedName("nrDocumento")
    private String document;

    @SerializedName("idTAG")
    private String tagId;

    @SerializedName("dtTransacao")
    private String date;

    @SerializedName("vlValorTransacao")
    private Double amount;

    @SerializedName("vlQtdeTransacao")
    private Double quantity;

    @SerializedName("idProduto")
    private Integer productId;

    @SerializedName("idProdutoERP")
    private String erpProductId;

    @SerializedName("dsProduto")
    private String productName;

    @SerializedName("dsUnidadeMedida")
    private String unit;

    @SerializedName("dsSiglaUnidadeMedida")
    private String unitSymbol;

    @SerializedName("dsTipoTransacao")
    private String transactionType;

    @SerializedName("dsTipoMovimento")
    private String movementType;

    @SerializedName("dsSiglaMovimento")
    private String movementSymbol;

    @SerializedName("nrDocumentoTransacao")
    private String transactionDocument;

    @SerializedName("nrDocumentoFiscal")
    private String fiscalDocument;

    @SerializedName("stSituacaoPagamento")
    private int paymentStatus;

    @SerializedName("stPermiteSaldoNegativo")
    private boolean allowsNegativeBalance;

    @SerializedName("idFormaPagamento")
    private int paymentMethod;

    @SerializedName("codAutorizacao")
    private String authorization;

    @SerializedName("dsObservacao")
    private String note;


    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public String getErpProductId() {
        return erpProductId;
    }

    public void setErpProductId(String erpProductId) {
        this.erpProductId = erpProductId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnitSymbol() {
        return unitSymbol;
    }

    public void setUnitSymbol(String unitSymbol) {
        this.unitSymbol = unitSymbol;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getMovementType() {
        return movementType;
    }

    public void setMovementType(String movementType) {
        this.movementType = movementType;
    }

    public String getMovementSymbol() {
        return movementSymbol;
    }

    public void setMovementSymbol(String movementSymbol) {
        this.movementSymbol = movementSymbol;
    }

    /**
     * Falls back to the fiscal document number when this transaction has no document number of its
     * own, so callers get whichever of the two is set.
     */
    public String getTransactionDocument() {

        if (FormatUtils.isEmptyText(transactionDocument))
            return getFiscalDocument();

        return transactionDocument;
    }

    public void setTransactionDocument(String transactionDocument) {
        this.transactionDocument = transactionDocument;
    }

    public String getFiscalDocument() {
        return fiscalDocument;
    }

    public void setFiscalDocument(String fiscalDocument) {
        this.fiscalDocument = fiscalDocument;
    }

    public int getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(int paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public boolean isAllowsNegativeBalance() {
        return allowsNegativeBalance;
    }

    public void setAllowsNegativeBalance(boolean allowsNegativeBalance) {
        this.allowsNegativeBalance = allowsNegativeBalance;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Fills the given invoice item in place and returns it, treating a null amount or quantity as
     * zero. With eraseList false, the item's attribute, coupon, observation and additional lists
     * stay as they were.
     */
    public Product fillInvoiceItem(Product item, boolean eraseList) {

        item.setTotalValueText(FormatUtils.doubleToDecimalOrZero(getAmount()).toPlainString());
        item.setExternalCode(getTransactionId());
        item.setProductCode(FormatUtils.integerToStringOrNull(getProductId()));

        BigDecimal productValue = FormatUtils.doubleToDecimalOrZero(getAmount()),
                productQuantity = FormatUtils.doubleToDecimalOrZero(getQuantity());

        // Quantities given in millilitres are converted to litres
        if ("ml".equalsIgnoreCase(getUnit()) || "ml".equalsIgnoreCase(getUnitSymbol()))
            productQuantity = productQuantity.multiply(FormatUtils.doubleToDecimalOrZero(0.001d));

        // The unit value uses the possibly converted quantity. For example, 500 ml with a total of
        // 10.00 becomes 0.5 litres and a unit value of 20.00.
        item.setUnitaryValueText(computeRatio(productQuantity, productValue).toPlainString());
        item.setAmountText(productQuantity.toPlainString());

        item.setTax((ProductTax) null);
        item.setDiscountValue((Double) null);

        if (eraseList) {

            item.setAttributes(new ArrayList<>());
            item.setConsumptionCoupons(new ArrayList<>());
            item.setObservations(new ArrayList<>());
            item.setAdditionals(new ArrayList<>());
        }

        // The digits of the date text are read as epoch milliseconds. A date that fails to parse
        // leaves the item's previous sale date in place instead of failing the whole fill.
        try {
            item.setSaleDate(FormatUtils.formatDateTimeUtc(new Date(Long.parseLong(FormatUtils.digitsOnly(getDate())))));
        } catch (Exception ignored) { }

        // The skip-validation flag is only ever turned on here: an item already skipped or now
        // failing isValid is marked, while a valid unmarked item stays unmarked.
        if (item.isSkipValidation() || !item.isValid())
            item.setSkipValidation(true);

        return item;
    }

    // Looks for a rounding mode whose two-decimal unit value multiplies back to the total
    private BigDecimal computeRatio(BigDecimal amount, BigDecimal value) {

        // The first argument is the quantity used as divisor and the second is the total. A zero
        // on either side returns 0, which also avoids division by zero.
        if (FormatUtils.isZeroDecimal(amount) || FormatUtils.isZeroDecimal(value))
            return BigDecimal.ZERO;

        // Modes are tried in enum order: UP, DOWN, CEILING, FLOOR, HALF_UP, HALF_DOWN, HALF_EVEN,
        // UNNECESSARY. UNNECESSARY throws ArithmeticException whenever rounding is needed, and the
        // catch swallows it. For a total of 10.00 over quantity 4, UP already gives 2.50, and 2.50
        // × 4 = 10.00, so UP's result is returned.
        for (RoundingMode mode : RoundingMode.values()) {

            try {

                BigDecimal ratio = value.divide(amount, 2, mode);

                if (!FormatUtils.isEqualDecimal(ratio.multiply(amount).setScale(2, RoundingMode.HALF_UP), value))
                    continue;

                return ratio;
            } catch (Exception ignored) { }
        }

        // Reached when no mode reproduces the total. For 10.00 over 3, the modes give 3.34 (× 3 =
        // 10.02) or 3.33 (× 3 = 9.99), so FLOOR yields 3.33 and the line total is off by a cent.
        return value.divide(amount, 2, RoundingMode.FLOOR);
    }

    /**
     * Fills a combo in place and returns it. The quantity is used exactly as given, with no
     * millilitre conversion, and the combo's options are emptied.
     */
    public Combo fillInvoice(Combo json) {

        json.setAmountText(FormatUtils.doubleToDecimalOrZero(getQuantity()).toPlainString());
        json.setTotalValueText(FormatUtils.doubleToDecimalOrZero(getAmount()).toPlainString());
        json.setExternalCode(getTransactionId());
        json.setProductCode(FormatUtils.integerToStringOrNull(getProductId()));

        BigDecimal productValue = FormatUtils.doubleToDecimalOrZero(getAmount());
        BigDecimal productQuantity = FormatUtils.doubleToDecimalOrZero(getQuantity());

        json.setUnitaryValueText(computeRatio(productQuantity, productValue).toPlainString());
        json.setOptions(new ArrayList<>());

        try {
            json.setSaleDate(FormatUtils.formatDateTimeUtc(new Date(Long.parseLong(FormatUtils.digitsOnly(getDate())))));
        } catch (Exception ignored) { }

        // Each sub-item is stripped of its lists, tax and discount. Its total is then recomputed
        // as unit value times amount from its own text, with unparsable text counting as zero:
        // unit "2.50" and amount "3" give "7.50".
        json.getItems().forEach(item -> {

            item.setAttributes(new ArrayList<>());
            item.setConsumptionCoupons(new ArrayList<>());
            item.setObservations(new ArrayList<>());
            item.setTax((ProductTax) null);
            item.setDiscountValue((Double) null);
            item.setAdditionals(new ArrayList<>());

            BigDecimal value = FormatUtils.parseDecimalOrZero(item.getUnitaryValueText()).multiply(FormatUtils.parseDecimalOrZero(item.getAmountText()));
            item.setTotalValueText(value.toPlainString());
        });

        // As in fillInvoiceItem, the skip-validation flag can be set here but is never cleared.
        if (json.isSkipValidation() || !json.isValid())
            json.setSkipValidation(true);

        return json;
    }

    /**
     * Builds a new CustomerCredit from this transaction; the customer supplies only the balance
     * text. Code and external code both hold the transaction id.
     */
    public CustomerCredit equalsJson(Customer customer) {

        CustomerCredit credit = new CustomerCredit();
        credit.setCode(getTransactionId());
        credit.setExternalCode(getTransactionId());
        // Movement type "D" maps to a decrement, and any other value, null included, maps to an
        // addition.
        credit.setOperation(("D".equals(getMovementType()) ? StockOperation.DEC : StockOperation.ADD).toString());
        credit.setCanceled(false);
        credit.setValue(getAmount());

        // Unlike the invoice fills, this parse is not guarded, so a non-empty date with no digits
        // lets Long.parseLong's NumberFormatException reach the caller.
        if (getDate() != null && !getDate().isEmpty()) {
            credit.setDate(FormatUtils.formatDateTime(new Date(Long.parseLong(FormatUtils.digitsOnly(getDate())))));
        }

        Double balance = customer.getBalance();
        credit.setBalanceText(balance == null ? null : balance.toString());

        return credit;
    }

    @Override
    public boolean isValid() {

        // Only erpProductId, amount and quantity are required. productId and date are not checked,
        // so the fill methods may still receive a null product id or date.
        if (erpProductId == null || erpProductId.isEmpty())
            return false;

        if (amount == null)
            return false;

        if (quantity == null)
            return false;

        return true;
    }

    @Override
    public String toJson4() {
        return toJsonString();
    }
}
