/*
 * Accepts a value when its text, passed through FormatUtils.digitsOnly, passes MinLengthRule(10)
 * and then MaxLengthRule(20). It returns the first rule error, and a null value counts as valid.
 */
package app.validation.rule;

import app.system.FormatUtils;

public class PhoneValidator implements Rule{
    public boolean isValidPhone(Object obj) {
        // The "phone" name only feeds the error text, which is discarded here, so any rule error
        // gives false.
        return validate("phone", obj) == null;
    }

    @Override
    public String validate(String name, Object value) {
        if ( value == null) {
            return null;
        }

        String forValidation = FormatUtils.digitsOnly(value.toString());

        MinLengthRule minLengthRule = new MinLengthRule(10);
        String minLengthError = minLengthRule.validate(name, forValidation);
        if (minLengthError != null) {
            return minLengthError;
        }
        MaxLengthRule maxLengthRule = new MaxLengthRule(20);
        String maxLengthError = maxLengthRule.validate(name, forValidation);
        if ( maxLengthError != null){
            return maxLengthError;
        }
        return null;
    }
}
