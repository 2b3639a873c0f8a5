/*
 * Carries a cash-closing request: the point-of-sale status, the user and five declared amounts
 * kept as strings, plus flags for forcing, updating, approving and reopening. The @Validate
 * annotations state required fields, types and ranges for a separate validator. isValid only
 * checks in the database that the status id and the user exist. getTotalDeclared adds the five
 * amounts into one decimal string.
 */
package core.config.model;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.model.JsonModel;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.UserDao;
import core.enums.FieldType;

import java.math.BigDecimal;

public class CashClosing implements JsonModel<CashClosing> {
    @SerializedName("pos_status_id")
    @Validate(required = true)
    private String posStatusId;

    @SerializedName("user_id")
    @Validate(required = true)
    private String userId;

    @SerializedName("user_name")
    private String userName;

    @SerializedName("close_value_declared")
    @Validate(required = true,
            type = FieldType.DOUBLE,
            range = {0.0, 2.1474836479999E09})
    private String closeValueDeclared;

    @SerializedName("close_value_declared_cred_card")
    @Validate(required = true,
            type = FieldType.DOUBLE,
            range = {0.0, 2.1474836479999E09})
    private String closeValueDeclaredCreditCard;

    @SerializedName("close_value_declared_debit_card")
    @Validate(required = true,
            type = FieldType.DOUBLE,
            range = {0.0, 2.1474836479999E09})
    private String closeValueDeclaredDebitCard;

    @SerializedName("close_value_declared_voucher")
    @Validate(required = true,
            type = FieldType.DOUBLE,
            range = {0.0, 2.1474836479999E09})
    private String closeValueDeclaredVoucher;

    @SerializedName("close_value_declared_others")
    @Validate(required = true,
            type = FieldType.DOUBLE,
            range = {0.0, 2.1474836479999E09})
    private String closeValueDeclaredOthers;

    @SerializedName("force_close")
    @Validate(type = FieldType.BOOLEAN)
    private boolean forceClose;

    @SerializedName("update_values")
    @Validate(type = FieldType.BOOLEAN)
    private boolean updateValues;

    @SerializedName("approved")
    @Validate(type = FieldType.BOOLEAN)
    private boolean approved;

    @SerializedName("reopen")
    private boolean reopen;

    public String getPosStatusId() {
        return posStatusId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getCloseValueDeclared() {
        return closeValueDeclared;
    }

    public String getCloseValueDeclaredCreditCard() {
        return closeValueDeclaredCreditCard;
    }

    public String getCloseValueDeclaredDebitCard() {
        return closeValueDeclaredDebitCard;
    }

    public String getCloseValueDeclaredVoucher() {
        return closeValueDeclaredVoucher;
    }

    public String getCloseValueDeclaredOthers() {
        return closeValueDeclaredOthers;
    }

    public boolean isForceClose() {
        return forceClose;
    }

    public boolean isUpdateValues() {
        return updateValues;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isReopen() {
        return reopen;
    }

    /**
     * Each of the five amounts is parsed with FormatUtils.parseDecimalOrZero and summed as
     * BigDecimal, so no floating-point rounding occurs. toPlainString keeps exponent notation out
     * of the result. If each string parses to its plain value, "10.50", "20", "0", "0" and "5"
     * give "35.50".
     */
    public String getTotalDeclared() {
        return BigDecimal.ZERO
                .add(FormatUtils.parseDecimalOrZero(closeValueDeclared))
                .add(FormatUtils.parseDecimalOrZero(closeValueDeclaredCreditCard))
                .add(FormatUtils.parseDecimalOrZero(closeValueDeclaredDebitCard))
                .add(FormatUtils.parseDecimalOrZero(closeValueDeclaredVoucher))
                .add(FormatUtils.parseDecimalOrZero(closeValueDeclaredOthers))
                .toPlainString();
    }

    @Override
    public boolean isValid() {
        boolean result = true;

        if (!new PointOfSaleRepository().existsByPosStatusUniqueId(getPosStatusId()))
            return false;

        if (!new UserDao().existsById(getUserId()))
            return false;

        return result;
    }

}
