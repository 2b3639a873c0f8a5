/*
 * Holds one product line of a sale as a Gson-mapped model: catalog data, price, quantity and
 * total, discounts and prorated fees, cancellation and transfer stamps, price list, promotion,
 * voucher and card data. Quantity, unit price and total are stored as Double but mostly read and
 * written as decimal text, which is parsed with BigDecimal on the way in. computeLineTotal and
 * updateTotal derive the total from that text, and isValid checks it. Status follows timestamps: a
 * set canceledAt or transferredAt takes the item out of isActive. Three list getters create their
 * list on first read. A long run of alias accessors near the end maps other callers' names onto
 * the same fields, so several names share one value.
 */
package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.annotations.CachedField;
import core.annotations.ExportedField;
import core.annotations.ReadOnlyField;
import core.annotations.TransientField;
import core.annotations.IndexedField;
import core.annotations.FieldOption;
import core.model.JsonModel;
import core.data.model.sales.ComboItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic only so that copyFrom and JsonModel can return the caller's chosen type T; no field uses
 * T.
 */
public class SaleItem<T> implements JsonModel<T> {

    /**
     * Catalog product id. isValid needs it to parse as a long above zero, so "0", "-3" or "abc"
     * all make the item invalid.
     */
    @CachedField
    @ExportedField
    @SerializedName("id")
    @Validate(required = true)
    private String id;

    @ExportedField
    @SerializedName("code")
    private String code;

    @ReadOnlyField
    @ExportedField
    @SerializedName("name")
    private String name;

    @SerializedName("name_order")
    private String nameOrder;

    @ExportedField
    @SerializedName("unit_of_measure")
    private String unitOfMeasureLabel;

    @ExportedField
    @SerializedName("tap_flg_item")
    private boolean tapItem;

    @ExportedField
    @SerializedName("tap_flg_beer")
    private boolean tapBeer;

    @SerializedName("max_remove_components")
    private Double maxRemoveComponents;

    @SerializedName("min_additionals")
    private Double minAdditionals;

    @SerializedName("max_additionals")
    private Double maxAdditionals;

    @ExportedField
    @SerializedName("charge_additionals_from")
    private Double chargeAdditionalsFrom;

    @ExportedField
    @SerializedName("flg_separate_print")
    private boolean flgSeparatePrint;

    @TransientField
    @SerializedName("available_for_sale")
    private boolean availableForSale;

    /**
     * Unit price kept as a Double. The public accessors trade it as text, parsed through
     * BigDecimal on write and printed with Double.toString on read, so 10 comes back as "10.0".
     */
    @ReadOnlyField
    @CachedField
    @ExportedField
    @SerializedName("unitary_value")
    private Double unitaryValue;

    @CachedField
    @SerializedName("wholesale_value")
    private Double wholesaleValue;

    @CachedField
    @SerializedName("wholesale_amount")
    private Double wholesaleAmount;

    @SerializedName("description")
    private String description;

    @SerializedName("auto_description")
    private boolean autoDescription;

    @SerializedName("image")
    private String image;

    @ExportedField
    @SerializedName("order")
    private Integer order;

    @SerializedName("card_swipe")
    private boolean cardSwipe;

    @SerializedName("additionals_photos")
    private boolean additionalsPhotos;

    @SerializedName("relationship_order")
    private List<AttributeDefinition> relationshipOrder;

    @ExportedField
    @SerializedName("flg_stock_control")
    private boolean flgStockControl;

    @ExportedField
    @SerializedName("flg_consumption_coupon")
    private boolean flgConsumptionCoupon;

    /**
     * Also reached through getUniqueId, setUniqueId and getReference.
     */
    @ExportedField
    @TransientField
    @SerializedName("sale_product_id")
    private String saleProductId;

    @ExportedField
    @TransientField
    @FieldOption
    @SerializedName("offline_sale_product_id")
    private String offlineSaleProductId;

    /**
     * Quantity. getAmountText drops a zero fraction, so 2.0 reads as "2" while 2.5 stays "2.5".
     * Every quantity alias near the end writes this one field.
     */
    @ReadOnlyField
    @ExportedField
    @IndexedField
    @SerializedName("amount")
    @Validate(required = true)
    private Double amount;

    /**
     * Line total, set directly or by updateTotal. isValid rejects it when it is missing or
     * negative.
     */
    @ReadOnlyField
    @ExportedField
    @TransientField
    @SerializedName("total_value")
    private Double totalValue;

    /**
     * getUnitForDisplay prefers this over unitOfMeasureLabel, and its decimal places drive
     * formatValue.
     */
    @ReadOnlyField
    @ExportedField
    @SerializedName("unitOfMeasure")
    private UnitOfMeasure unitOfMeasure;

    @ExportedField
    @TransientField
    @SerializedName("tax_value")
    private Double taxValue;

    /**
     * Absolute discount. computeLineTotal and computeNetTotal subtract it, and computeDiscountSum
     * adds it to proratedDiscount. It may stay null, and those paths read it through
     * doubleToDecimalOrZero.
     */
    @ExportedField
    @TransientField
    @SerializedName("discount_value")
    private Double discountValue;

    @ExportedField
    @TransientField
    @SerializedName("discount_percentage")
    private Double discountPercentage;

    /**
     * Also written by setOnline.
     */
    @TransientField
    @SerializedName("is_selected")
    private boolean selected;

    /**
     * setInvalid, setPlaceholder and setFlgUnknown all write this flag. isValid does not read it.
     */
    @ExportedField
    @TransientField
    @SerializedName("is_invalid")
    private boolean invalid;

    @ExportedField
    @TransientField
    @SerializedName("seller_cancel_id")
    private Integer sellerCancelId;

    @ExportedField
    @TransientField
    @SerializedName("seller_cancel_name")
    private String sellerCancelName;

    @IndexedField
    @CachedField
    @SerializedName("deleted_at")
    private String deletedAt;

    /**
     * Any non-null value, even an empty string, makes isCanceled true and so takes the item out of
     * isActive.
     */
    @ReadOnlyField
    @ExportedField
    @TransientField
    @SerializedName("canceled_at")
    private String canceledAt;

    /**
     * Like canceledAt, any non-null value marks the item transferred and inactive.
     */
    @ExportedField
    @TransientField
    @SerializedName("transferred_at")
    private String transferredAt;

    @ExportedField
    @TransientField
    @SerializedName("transferred_amount")
    private Double transferredAmount;

    @ExportedField
    @TransientField
    @SerializedName("transferred_from")
    private String transferredFrom;

    @ExportedField
    @TransientField
    @SerializedName("transferred_to")
    private String transferredTo;

    @ExportedField
    @TransientField
    @SerializedName("seller_transfer_id")
    private Integer sellerTransferId;

    @ExportedField
    @TransientField
    @SerializedName("seller_transfer_name")
    private String sellerTransferName;

    /**
     * Shared by getSalesId, setSalesId, setIdentifier, getBarId, setBarId, getLinkedItemId and
     * setLinkedItemId; whichever setter runs last decides the value.
     */
    @ExportedField
    @TransientField
    @FieldOption
    @SerializedName("integration_sale_product_id")
    private String integrationSaleProductId;

    /**
     * Counted only by computeDiscountSum; computeLineTotal and computeNetTotal leave it out.
     */
    @TransientField
    @SerializedName("prorated_discount")
    private Double proratedDiscount;

    @TransientField
    @SerializedName("prorated_delivery_tax")
    private Double proratedDeliveryTax;

    @TransientField
    @SerializedName("prorated_service_tax")
    private Double proratedServiceTax;

    @ExportedField
    @CachedField
    @TransientField
    @SerializedName("price_list_id")
    private String priceListId;

    @ExportedField
    @CachedField
    @TransientField
    @SerializedName("price_list_name")
    private String priceListName;

    @ExportedField
    @CachedField
    @TransientField
    @SerializedName("price_list_product_id")
    private String priceListProductId;

    /**
     * Tri-state flag: isEligibleWholesale reads null as false, while getEligibleWholesale hands
     * back the raw null.
     */
    @ExportedField
    @CachedField
    @TransientField
    @SerializedName("flg_eligible_wholesale")
    private Boolean eligibleWholesale;

    /**
     * If left null, getKdsId fills it from the first entry of kdsIds on first read and keeps that
     * value.
     */
    @ExportedField
    @TransientField
    @SerializedName("kds_id")
    private String kdsId;

    @SerializedName("kds_ids")
    private List<String> kdsIds;

    @ExportedField
    @TransientField
    @SerializedName("devolutions")
    private List<ComboItem> devolutions;

    @ExportedField
    @TransientField
    @SerializedName("stock_movement")
    private StockEntry stockMovement;

    /**
     * Drives hasVoucher on its own, without looking at voucherOrigin.
     */
    @ExportedField
    @TransientField
    @SerializedName("voucher_code")
    private String voucherCode;

    @ExportedField
    @TransientField
    @SerializedName("voucher_origin")
    private String voucherOrigin;

    @ExportedField
    @TransientField
    @SerializedName("flg_cumulative_promotion")
    private Boolean flgCumulativePromotion;

    @ExportedField
    @TransientField
    @SerializedName("promotion_id")
    private String promotionId;

    @ExportedField
    @TransientField
    @SerializedName("promotion_name")
    private String promotionName;

    @ExportedField
    @TransientField
    @SerializedName("prize_promotion_id")
    private String prizePromotionId;

    @ExportedField
    @TransientField
    @SerializedName("promotion_item_index")
    private String promotionItemIndex;

    @ExportedField
    @TransientField
    @SerializedName("card_source")
    private String cardSource;

    @ExportedField
    @TransientField
    @SerializedName("card_name")
    private String cardName;

    @ExportedField
    @TransientField
    @SerializedName("card_number")
    private String cardNumber;

    @ExportedField
    @TransientField
    @SerializedName("card_identifier")
    private String cardIdentifier;

    @ExportedField
    @TransientField
    @FieldOption
    @SerializedName("card_transaction_id")
    private String cardTransactionId;

    @ExportedField
    @TransientField
    @FieldOption
    @SerializedName("card_confirm_transaction_id")
    private String cardConfirmTransactionId;

    @ExportedField
    @TransientField
    @SerializedName("customer_service_id")
    private String customerServiceId;

    /**
     * Kept raw here. Only getChargeServiceFeeValue exposes a null; the other readers go through
     * getChargeServiceFee.
     */
    @ReadOnlyField
    @ExportedField
    @SerializedName("flg_charge_service_fee")
    private Boolean chargeServiceFeeValue;

    @ExportedField
    @SerializedName("category_id")
    private String categoryId;

    /**
     * Also set through setSaleDate and setCreatedAt, and read through getCreatedAt.
     */
    @ExportedField
    @TransientField
    @FieldOption
    @SerializedName("included_at")
    private String includedAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("external_code")
    private String externalCode;

    @SerializedName("split_group_id")
    private String splitGroupId;

    @SerializedName("erp_product_id")
    private String erpProductId;

    @SerializedName("cup_number")
    private Integer cupNumber;

    @SerializedName("exchange_for")
    private String exchangeFor;

    @TransientField
    @SerializedName("skip_validation")
    private boolean skipValidation;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameOrder() {
        return nameOrder;
    }

    public void setNameOrder(String nameOrder) {
        this.nameOrder = nameOrder;
    }

    public String getUnitOfMeasureLabel() {
        return unitOfMeasureLabel;
    }

    public void setUnitOfMeasureLabel(String unitOfMeasureLabel) {
        this.unitOfMeasureLabel = unitOfMeasureLabel;
    }

    public boolean isTapItem() {
        return tapItem;
    }

    public void setTapItem(boolean tapItem) {
        this.tapItem = tapItem;
    }

    public boolean isTapBeer() {
        return tapBeer;
    }

    public void setTapBeer(boolean tapBeer) {
        this.tapBeer = tapBeer;
    }

    public Double getMaxRemoveComponents() {
        return maxRemoveComponents;
    }

    public void setMaxRemoveComponents(Double maxRemoveComponents) {
        this.maxRemoveComponents = maxRemoveComponents;
    }

    public Double getMinAdditionals() {
        return minAdditionals;
    }

    public void setMinAdditionals(Double minAdditionals) {
        this.minAdditionals = minAdditionals;
    }

    public Double getMaxAdditionals() {
        return maxAdditionals;
    }

    public void setMaxAdditionals(Double maxAdditionals) {
        this.maxAdditionals = maxAdditionals;
    }

    public Double getChargeAdditionalsFrom() {
        return chargeAdditionalsFrom;
    }

    public void setChargeAdditionalsFrom(Double chargeAdditionalsFrom) {
        this.chargeAdditionalsFrom = chargeAdditionalsFrom;
    }

    public boolean isFlgSeparatePrint() {
        return flgSeparatePrint;
    }

    public void setFlgSeparatePrint(boolean flgSeparatePrint) {
        this.flgSeparatePrint = flgSeparatePrint;
    }

    public boolean isAvailableForSale() {
        return availableForSale;
    }

    public void setAvailableForSale(boolean availableForSale) {
        this.availableForSale = availableForSale;
    }

    public String getUnitaryValueText() {
        // Uses Double.toString, so 12.5 gives "12.5" and 10.0 gives "10.0"; null stays null rather
        // than becoming zero.
        return unitaryValue == null ? null : unitaryValue.toString();
    }

    public void setUnitaryValueText(String unitaryValueText) {
        // Null or empty text clears the price. Other text goes through BigDecimal, so "12.50"
        // stores 12.5, and non-numeric text throws NumberFormatException before the field changes.
        this.unitaryValue = unitaryValueText == null || unitaryValueText.isEmpty() ? null : new BigDecimal(unitaryValueText).doubleValue();
    }

    public Double getWholesaleValue() {
        return wholesaleValue;
    }

    public void setWholesaleValue(Double wholesaleValue) {
        this.wholesaleValue = wholesaleValue;
    }

    public Double getWholesaleAmount() {
        return wholesaleAmount;
    }

    public void setWholesaleAmount(Double wholesaleAmount) {
        this.wholesaleAmount = wholesaleAmount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAutoDescription() {
        return autoDescription;
    }

    public void setAutoDescription(boolean autoDescription) {
        this.autoDescription = autoDescription;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public boolean isCardSwipe() {
        return cardSwipe;
    }

    public void setCardSwipe(boolean cardSwipe) {
        this.cardSwipe = cardSwipe;
    }

    public boolean isAdditionalsPhotos() {
        return additionalsPhotos;
    }

    public void setAdditionalsPhotos(boolean additionalsPhotos) {
        this.additionalsPhotos = additionalsPhotos;
    }

    public List<AttributeDefinition> getRelationshipOrder() {
        // Creates and stores an empty list on first read, so callers never get null, and items
        // added to the returned list stay on this item.
        if (this.relationshipOrder == null) {
            setRelationshipOrder(new ArrayList<AttributeDefinition>());
        }
        return relationshipOrder;
    }

    public void setRelationshipOrder(List<AttributeDefinition> relationshipOrder) {
        this.relationshipOrder = relationshipOrder;
    }

    public boolean isFlgStockControl() {
        return flgStockControl;
    }

    public void setFlgStockControl(boolean flgStockControl) {
        this.flgStockControl = flgStockControl;
    }

    public boolean isFlgConsumptionCoupon() {
        return flgConsumptionCoupon;
    }

    public void setFlgConsumptionCoupon(boolean flgConsumptionCoupon) {
        this.flgConsumptionCoupon = flgConsumptionCoupon;
    }

    public String getSaleProductId() {
        return saleProductId;
    }

    public void setSaleProductId(String saleProductId) {
        this.saleProductId = saleProductId;
    }

    public String getOfflineSaleProductId() {
        return offlineSaleProductId;
    }

    public void setOfflineSaleProductId(String offlineSaleProductId) {
        this.offlineSaleProductId = offlineSaleProductId;
    }

    public String getAmountText() {
        if (amount == null) {
            return null;
        }
        // A whole quantity prints without a fraction: 3.0 equals its floor and gives "3", while
        // 2.75 fails the test and gives "2.75".
        return amount == Math.floor(amount) ? String.valueOf(amount.intValue()) : amount.toString();
    }

    public void setAmountText(String amountText) {
        // Parses the same way as setUnitaryValueText, so "1.500" stores 1.5 and reads back as
        // "1.5".
        this.amount = amountText == null || amountText.isEmpty() ? null : new BigDecimal(amountText).doubleValue();
    }

    public String getTotalValueText() {
        return totalValue == null ? null : totalValue.toString();
    }

    public void setTotalValueText(String totalValueText) {
        // updateTotal relies on this parse to store its formatted result, so the text must be
        // something BigDecimal accepts.
        this.totalValue = totalValueText == null || totalValueText.isEmpty() ? null : new BigDecimal(totalValueText).doubleValue();
    }

    /**
     * Starts from the stored total rather than price times quantity: total "30" with discount 4.0
     * gives 26.
     */
    public BigDecimal computeNetTotal() {
        BigDecimal totalVal = FormatUtils.parseDecimalOrZero(getTotalValueText());
        BigDecimal discVal = FormatUtils.doubleToDecimalOrZero(getDiscountValue());
        return totalVal.subtract(discVal);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public UnitOfMeasure getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public void setUnitOfMeasure(UnitOfMeasure unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }

    public Double getTaxValue() {
        return taxValue;
    }

    public void setTaxValue(Double taxValue) {
        this.taxValue = taxValue;
    }

    public Double getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(Double discountValue) {
        this.discountValue = discountValue;
    }

    public Double getDiscountPercentage() {
        return discountPercentage;
    }

    public void setDiscountPercentage(Double discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean callInvalid) {
        this.invalid = callInvalid;
    }

    public Integer getSellerCancelId() {
        return sellerCancelId;
    }

    public void setSellerCancelId(Integer sellerCancelId) {
        this.sellerCancelId = sellerCancelId;
    }

    public String getSellerCancelName() {
        return sellerCancelName;
    }

    public void setSellerCancelName(String sellerCancelName) {
        this.sellerCancelName = sellerCancelName;
    }

    public String getCanceledAt() {
        return canceledAt;
    }

    public void setCanceledAt(String canceledAt) {
        this.canceledAt = canceledAt;
    }

    public boolean isCanceled() {
        // Depends only on the stamp being non-null, so setting canceledAt back to null restores
        // the item.
        return canceledAt != null;
    }

    public String getTransferredAt() {
        return transferredAt;
    }

    public void setTransferredAt(String transferredAt) {
        this.transferredAt = transferredAt;
    }

    public boolean isTransferred() {
        // Depends only on the stamp being non-null, the same rule isCanceled uses.
        return transferredAt != null;
    }

    public Double getTransferredAmount() {
        return transferredAmount;
    }

    public void setTransferredAmount(Double transferredAmount) {
        this.transferredAmount = transferredAmount;
    }

    public String getTransferredFrom() {
        return transferredFrom;
    }

    public void setTransferredFrom(String transferredFrom) {
        this.transferredFrom = transferredFrom;
    }

    public String getTransferredTo() {
        return transferredTo;
    }

    public void setTransferredTo(String transferredTo) {
        this.transferredTo = transferredTo;
    }

    public Integer getSellerTransferId() {
        return sellerTransferId;
    }

    public void setSellerTransferId(Integer sellerTransferId) {
        this.sellerTransferId = sellerTransferId;
    }

    public String getSellerTransferName() {
        return sellerTransferName;
    }

    public void setSellerTransferName(String sellerTransferName) {
        this.sellerTransferName = sellerTransferName;
    }

    public String getIntegrationSaleProductId() {
        return integrationSaleProductId;
    }

    public void setIntegrationSaleProductId(String integrationSaleProductId) {
        this.integrationSaleProductId = integrationSaleProductId;
    }

    public Double getProratedDiscount() {
        return proratedDiscount;
    }

    public void setProratedDiscount(Double proratedDiscount) {
        this.proratedDiscount = proratedDiscount;
    }

    public Double getProratedDeliveryTax() {
        return proratedDeliveryTax;
    }

    public void setProratedDeliveryTax(Double proratedDeliveryTax) {
        this.proratedDeliveryTax = proratedDeliveryTax;
    }

    public Double getProratedServiceTax() {
        return proratedServiceTax;
    }

    public void setProratedServiceTax(Double proratedServiceTax) {
        this.proratedServiceTax = proratedServiceTax;
    }

    public String getPriceListId() {
        return priceListId;
    }

    public void setPriceListId(String priceListId) {
        this.priceListId = priceListId;
    }

    public String getPriceListName() {
        return priceListName;
    }

    public void setPriceListName(String priceListName) {
        this.priceListName = priceListName;
    }

    public String getPriceListProductId() {
        return priceListProductId;
    }

    public void setPriceListProductId(String priceListProductId) {
        this.priceListProductId = priceListProductId;
    }

    public boolean isEligibleWholesale() {
        // Returns false when the flag is null, so callers can branch without unboxing the raw
        // Boolean.
        return !FormatUtils.isNull(getEligibleWholesale()) && getEligibleWholesale();
    }

    public Boolean getEligibleWholesale() {
        return eligibleWholesale;
    }

    public void setEligibleWholesale(Boolean eligibleWholesale) {
        this.eligibleWholesale = eligibleWholesale;
    }

    public String getKdsId() {
        // Fills kdsId from kdsIds only while kdsId is null. With kdsIds ["k1","k2"] the first call
        // stores and returns "k1", and later changes to the list no longer affect it.
        if (kdsId == null && !getKdsIds().isEmpty()) {
            kdsId = getKdsIds().get(0);
        }
        return kdsId;
    }

    public void setKdsId(String kdsId) {
        this.kdsId = kdsId;
    }

    public List<String> getKdsIds() {
        // Same lazy creation as getRelationshipOrder, which lets getKdsId call isEmpty without a
        // null check.
        if (kdsIds == null) {
            setKdsIds(new ArrayList<String>());
        }
        return kdsIds;
    }

    public void setKdsIds(List<String> kdsIds) {
        this.kdsIds = kdsIds;
    }

    public StockEntry getStockMovement() {
        return stockMovement;
    }

    public void setStockMovement(StockEntry stockMovement) {
        this.stockMovement = stockMovement;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUnitForDisplay() {
        // Tries the unit's abbreviation, then the free-text label, then the literal "Un", skipping
        // null or empty values. An abbreviation of "" with a label of "kg" gives "kg".
        if (getUnitOfMeasure() != null && getUnitOfMeasure().getAbbreviation() != null && !getUnitOfMeasure().getAbbreviation().isEmpty()) {
            return getUnitOfMeasure().getAbbreviation();
        }
        if (getUnitOfMeasureLabel() != null && !getUnitOfMeasureLabel().isEmpty()) {
            return getUnitOfMeasureLabel();
        }
        return "Un";
    }

    public boolean isUnitless() {
        String unit = getUnitForDisplay();
        if (unit == null || unit.isEmpty()) {
            return true;
        }
        // Case-insensitive, so "UN" or "QT" also count as unitless while "kg" does not.
        return "Un".equalsIgnoreCase(unit) || "qt".equalsIgnoreCase(unit);
    }

    public List<ComboItem> getDevolutions() {
        // Creates the list on first read, like the other list getters.
        if (devolutions == null) {
            setDevolutions(new ArrayList<ComboItem>());
        }
        return devolutions;
    }

    public void setDevolutions(List<ComboItem> devolutions) {
        this.devolutions = devolutions;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public String getVoucherOrigin() {
        return voucherOrigin;
    }

    public void setVoucherOrigin(String voucherOrigin) {
        this.voucherOrigin = voucherOrigin;
    }

    public boolean hasVoucher() {
        return !FormatUtils.isEmptyText(getVoucherCode());
    }

    public Boolean getFlgCumulativePromotion() {
        return flgCumulativePromotion;
    }

    public void setFlgCumulativePromotion(Boolean flgCumulativePromotion) {
        this.flgCumulativePromotion = flgCumulativePromotion;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public void setPromotionName(String promotionName) {
        this.promotionName = promotionName;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public String getPrizePromotionId() {
        return prizePromotionId;
    }

    public void setPrizePromotionId(String prizePromotionId) {
        this.prizePromotionId = prizePromotionId;
    }

    public String getPromotionItemIndex() {
        return promotionItemIndex;
    }

    public void setPromotionItemIndex(String promotionItemIndex) {
        this.promotionItemIndex = promotionItemIndex;
    }

    public String getCardSource() {
        return cardSource;
    }

    public void setCardSource(String cardSource) {
        this.cardSource = cardSource;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardIdentifier() {
        return cardIdentifier;
    }

    public void setCardIdentifier(String cardIdentifier) {
        this.cardIdentifier = cardIdentifier;
    }

    public String getCardTransactionId() {
        return cardTransactionId;
    }

    public void setCardTransactionId(String cardTransactionId) {
        this.cardTransactionId = cardTransactionId;
    }

    public String getCardConfirmTransactionId() {
        return cardConfirmTransactionId;
    }

    public void setCardConfirmTransactionId(String cardConfirmTransactionId) {
        this.cardConfirmTransactionId = cardConfirmTransactionId;
    }

    public String getCustomerServiceId() {
        return customerServiceId;
    }

    public void setCustomerServiceId(String customerServiceId) {
        this.customerServiceId = customerServiceId;
    }

    /**
     * Every reader except getChargeServiceFeeValue sees the flag through this method.
     */
    public Boolean getChargeServiceFee() {
        // An unset flag means the service fee is charged
        if (FormatUtils.isNull(chargeServiceFeeValue)) {
            return true;
        }
        return chargeServiceFeeValue;
    }

    public Boolean getChargeServiceFeeValue() {
        return chargeServiceFeeValue;
    }

    public void setChargeServiceFeeValue(Boolean chargeServiceFeeValue) {
        this.chargeServiceFeeValue = chargeServiceFeeValue;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getIncludedAt() {
        return includedAt;
    }

    public void setIncludedAt(String includedAt) {
        this.includedAt = includedAt;
    }

    public boolean hasCardSource() {
        return !FormatUtils.isEmptyText(getCardSource());
    }

    /**
     * Computes unit price times quantity minus discountValue, all in BigDecimal. Price "12.5",
     * amount "2" and discount 5.0 give 20. Prorated discount and fees are not included, and the
     * result is not stored; updateTotal stores it.
     */
    public BigDecimal computeLineTotal() {
        BigDecimal unitPrice = FormatUtils.parseDecimalOrZero(getUnitaryValueText());
        BigDecimal qty = FormatUtils.parseDecimalOrZero(getAmountText());
        BigDecimal disc = FormatUtils.doubleToDecimalOrZero(getDiscountValue());
        return unitPrice.multiply(qty).subtract(disc);
    }

    public void updateTotal() {
        // Writes computeLineTotal back into totalValue by formatting it with formatMoneyPlain and
        // parsing that text again. The formatter's output must be plain enough for BigDecimal, or
        // setTotalValueText throws.
        setTotalValueText(FormatUtils.formatMoneyPlain(computeLineTotal()));
    }

    public Double computeDiscountSum() {
        // Adds the direct and prorated discounts in BigDecimal and converts the sum back: 2.0 and
        // 0.5 give 2.5.
        BigDecimal total = FormatUtils.doubleToDecimalOrZero(getDiscountValue()).add(FormatUtils.doubleToDecimalOrZero(getProratedDiscount()));
        return total.doubleValue();
    }

    public String formatValue(String value) {
        // A null value falls back to the quantity text. If the quantity is also null, new
        // BigDecimal throws NullPointerException.
        BigDecimal decimal = value == null ? new BigDecimal(getAmountText()) : new BigDecimal(value);
        // With no unit, or a unit with zero decimal places, the number keeps its own scale and
        // only the point becomes a comma: "2.5" becomes "2,5".
        if (unitOfMeasure == null || unitOfMeasure.getDecimalPlaces() == 0) {
            return decimal.toString().replace(".", ",");
        }
        try {
            // setScale without a rounding mode only pads or drops zeros. "2.5" at 3 places gives
            // "2,500", but "2.3456" at 2 places throws ArithmeticException, and the catch returns
            // "2,3456" unscaled.
            return decimal.setScale(unitOfMeasure.getDecimalPlaces()).toString().replace(".", ",");
        } catch (Exception e) {
            e.printStackTrace();
            return decimal.toString().replace(".", ",");
        }
    }

    public boolean isActive() {
        // False once either stamp is set; isAvailable returns this same result.
        return !isCanceled() && !isTransferred();
    }

    @Override
    public boolean isValid() {
        try {
            // Long.parseLong rejects null and non-numeric ids with NumberFormatException, and the
            // catch below turns that into false, so "abc" fails just like "0".
            if (Long.parseLong(getId()) <= 0) {
                return false;
            }

            // Each value is parsed again from its text form with null passed as the default; the
            // isNull checks below reject a missing value.
            BigDecimal amountVal = FormatUtils.parseDecimalOrDefault(getAmountText(), null);
            BigDecimal unitaryValVal = FormatUtils.parseDecimalOrDefault(getUnitaryValueText(), null);
            BigDecimal totalVal = FormatUtils.parseDecimalOrDefault(getTotalValueText(), null);
            BigDecimal discountVal = FormatUtils.doubleToDecimal(getDiscountValue(), null);

            // Quantity, price and total are checked in that order, and the first failing check
            // returns false.
            if (FormatUtils.isNull(amountVal) || FormatUtils.isNegativeDecimal(amountVal) || !FormatUtils.isWithinLimit(amountVal)) {
                return false;
            }
            if (FormatUtils.isNull(unitaryValVal) || FormatUtils.isNegativeDecimal(unitaryValVal) || !FormatUtils.isWithinLimit(unitaryValVal)) {
                return false;
            }
            if (FormatUtils.isNull(totalVal) || FormatUtils.isNegativeDecimal(totalVal) || !FormatUtils.isWithinLimit(totalVal)) {
                return false;
            }
            // Unlike the three values above, the discount has no isNull check of its own; it only
            // has to be non-negative and within the limit.
            if (FormatUtils.isNegativeDecimal(discountVal) || !FormatUtils.isWithinLimit(discountVal)) {
                return false;
            }
            // A voucher code requires a voucher origin
            if (!FormatUtils.isEmptyText(getVoucherCode()) && FormatUtils.isEmptyText(getVoucherOrigin())) {
                return false;
            }
            // Reaching this point does not mean the total matches price times quantity, because
            // that relation is not checked.
            return true;
        } catch (Exception e) {
            // Any exception from parsing or from the FormatUtils checks is printed, and the item
            // counts as invalid.
            e.printStackTrace();
        }
        return false;
    }

    public String formatSummary(boolean flat) {
        // Passes the flat flag straight to FormatUtils. toSummary and formatAll use toJsonDefault
        // instead.
        return FormatUtils.toJsonAlternate(this, flat);
    }

    public String toSummary() {
        // Gives the same result as formatAll(false).
        return FormatUtils.toJsonDefault(this, false);
    }

    public String formatAll(boolean flat) {
        return FormatUtils.toJsonDefault(this, flat);
    }

    /*
     * Nomes com que as integrações, os recibos e os emissores leem e gravam os campos do item
     */

    public String getAmount() {
        // Returns the quantity text, not the Double field. The @SerializedName keys sit on the
        // fields, not on these accessors.
        return getAmountText();
    }

    public void setAmount(String amount) {
        setAmountText(amount);
    }

    public String getQuantity() {
        return getAmountText();
    }

    public void setQuantity(String quantity) {
        setAmountText(quantity);
    }

    public void setQuantity(Integer quantity) {
        // An Integer quantity becomes its decimal text first: 3 stores 3.0, and null clears the
        // quantity.
        setAmountText(quantity == null ? null : String.valueOf(quantity));
    }

    public String getQuantityText() {
        return getAmountText();
    }

    public void setQuantityText(String quantity) {
        setAmountText(quantity);
    }

    public String getUnitaryValue() {
        return getUnitaryValueText();
    }

    public void setUnitaryValue(String unitaryValue) {
        setUnitaryValueText(unitaryValue);
    }

    public String getUnitPrice() {
        return getUnitaryValueText();
    }

    public void setUnitPrice(String unitPrice) {
        setUnitaryValueText(unitPrice);
    }

    public String getPrice() {
        return getUnitaryValueText();
    }

    public void setPrice(String price) {
        setUnitaryValueText(price);
    }

    public String getPriceText() {
        return getUnitaryValueText();
    }

    public void setPriceText(String price) {
        setUnitaryValueText(price);
    }

    public BigDecimal getValue() {
        // Returns the price as a BigDecimal with null passed as the default, unlike
        // getTotalValueDecimal, which uses the zero-default parser.
        return FormatUtils.parseDecimalOrDefault(getUnitaryValueText(), null);
    }

    public String getValueText() {
        return getUnitaryValueText();
    }

    public void setValue(String value) {
        setUnitaryValueText(value);
    }

    public void setValue(BigDecimal value) {
        // toPlainString keeps exponent notation out of the text, so 1E+3 is stored as 1000.
        setUnitaryValueText(value == null ? null : value.toPlainString());
    }

    public String getTotalValue() {
        return getTotalValueText();
    }

    public void setTotalValue(String totalValue) {
        setTotalValueText(totalValue);
    }

    public String getTotal() {
        return getTotalValueText();
    }

    public void setTotal(String total) {
        setTotalValueText(total);
    }

    public String getTotalText() {
        return getTotalValueText();
    }

    public void setTotalText(String total) {
        setTotalValueText(total);
    }

    public BigDecimal getTotalValueDecimal() {
        return FormatUtils.parseDecimalOrZero(getTotalValueText());
    }

    public Double getDiscount() {
        return getDiscountValue();
    }

    public void setDiscount(Double discount) {
        setDiscountValue(discount);
    }

    public Double getDeduction() {
        // Read-only alias of the direct discount. proratedDiscount is left out; computeDiscountSum
        // gives both.
        return getDiscountValue();
    }

    public Double getDeliveryFee() {
        return getProratedDeliveryTax();
    }

    public void setDeliveryFee(Double deliveryFee) {
        setProratedDeliveryTax(deliveryFee);
    }

    public Double getServiceFee() {
        return getProratedServiceTax();
    }

    public void setServiceFee(Double serviceFee) {
        setProratedServiceTax(serviceFee);
    }

    public boolean hasServiceFee() {
        // Gives the same answer as isChargeServiceFee, since both go through getChargeServiceFee.
        return getChargeServiceFee();
    }

    public boolean isChargeServiceFee() {
        return getChargeServiceFee();
    }

    public void setChargeServiceFee(Boolean chargeServiceFee) {
        // Writes the raw flag, so passing null brings back the default reading of
        // getChargeServiceFee.
        setChargeServiceFeeValue(chargeServiceFee);
    }

    public String getSku() {
        // The SKU and the product code both read the catalog code field.
        return getCode();
    }

    public String getProductCode() {
        return getCode();
    }

    public void setProductCode(String code) {
        setCode(code);
    }

    public String getProductId() {
        // The product id aliases read and write id, the field isValid checks, not saleProductId.
        return getId();
    }

    public void setProductId(String productId) {
        setId(productId);
    }

    // Identificador do item na venda
    public String getUniqueId() {
        return getSaleProductId();
    }

    public void setUniqueId(String uniqueId) {
        setSaleProductId(uniqueId);
    }

    public String getReference() {
        // Read-only, and shares saleProductId with getUniqueId.
        return getSaleProductId();
    }

    public String getOfflineProductId() {
        return getOfflineSaleProductId();
    }

    public void setOfflineProductId(String offlineProductId) {
        setOfflineSaleProductId(offlineProductId);
    }

    public String getSaleLocation() {
        // Returns offlineSaleProductId under another name.
        return getOfflineSaleProductId();
    }

    // Identificador do item no sistema integrado (chopeira, conta de consumo)
    public String getSalesId() {
        return getIntegrationSaleProductId();
    }

    public void setSalesId(String salesId) {
        setIntegrationSaleProductId(salesId);
    }

    public void setIdentifier(String identifier) {
        setIntegrationSaleProductId(identifier);
    }

    public String getBarId() {
        return getIntegrationSaleProductId();
    }

    public void setBarId(String barId) {
        setIntegrationSaleProductId(barId);
    }

    public String getLinkedItemId() {
        return getIntegrationSaleProductId();
    }

    public void setLinkedItemId(String linkedItemId) {
        setIntegrationSaleProductId(linkedItemId);
    }

    public void setSaleDate(String saleDate) {
        setIncludedAt(saleDate);
    }

    public String getCreatedAt() {
        return getIncludedAt();
    }

    public void setCreatedAt(String createdAt) {
        setIncludedAt(createdAt);
    }

    // Item ainda no pedido: nem cancelado nem transferido
    public boolean isAvailable() {
        return isActive();
    }

    public void setAvailable(boolean available) {
        // Writes availableForSale, which isAvailable does not read, so setAvailable(false) leaves
        // isAvailable unchanged.
        setAvailableForSale(available);
    }

    // KDS para onde o item vai; sem KDS o item não passa pela produção
    public String getStatusName() {
        // Reads through getKdsId, so a null kdsId is filled from the first entry of kdsIds.
        return getKdsId();
    }

    public void setStatusName(String statusName) {
        setKdsId(statusName);
    }

    public void setOnline(boolean online) {
        // Sets the selected flag; no getter exists under this name.
        setSelected(online);
    }

    // Item fora do cadastro
    public void setPlaceholder(boolean placeholder) {
        setInvalid(placeholder);
    }

    public void setFlgUnknown(boolean unknown) {
        // Writes the same field as setPlaceholder and setInvalid, so the last call wins.
        setInvalid(unknown);
    }

    // Item que gera fichas de consumo por unidade
    public boolean isSplittable() {
        return isFlgConsumptionCoupon();
    }

    // Item impresso uma unidade por vez
    public boolean isSplitPerUnit() {
        return isFlgSeparatePrint();
    }

    public String getSplitGroupId() {
        return splitGroupId;
    }

    public void setSplitGroupId(String splitGroupId) {
        this.splitGroupId = splitGroupId;
    }

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public String getErpProductId() {
        return erpProductId;
    }

    public void setErpProductId(String erpProductId) {
        this.erpProductId = erpProductId;
    }

    public Integer getCupNumber() {
        return cupNumber;
    }

    public void setCupNumber(Integer cupNumber) {
        this.cupNumber = cupNumber;
    }

    public String getExchangeFor() {
        return exchangeFor;
    }

    public void setExchangeFor(String exchangeFor) {
        this.exchangeFor = exchangeFor;
    }

    public boolean isSkipValidation() {
        return skipValidation;
    }

    public void setSkipValidation(boolean skipValidation) {
        this.skipValidation = skipValidation;
    }

    public String getUnit() {
        // Both unit aliases return getUnitForDisplay, so they fall back to "Un" rather than null.
        return getUnitForDisplay();
    }

    public String getUnitLabel() {
        return getUnitForDisplay();
    }

    // Dados do item em JSON, guardados na ficha de consumo
    public String getUnitName() {
        // Built by toJson4, inherited from JsonModel; getUnit gives the unit text.
        return toJson4();
    }

    public T copyFrom(String json) {
        // Passes the text to fromJson2, inherited from JsonModel, and returns its T; no field of
        // this item is assigned here.
        return fromJson2(json);
    }

    public Double getAdditionalsChargeFrom() {
        // Alias of getChargeAdditionalsFrom.
        return getChargeAdditionalsFrom();
    }
}
