/*
 * Rejects a non-null value unless its string form is exactly nine ASCII digits, so "12345678X"
 * fails; null passes with no message.
 */
package app.validation.rule;

public class RgRule implements Rule {

    @Override
    public String validate(String name, Object value) {
        if (value != null){
            boolean isValid = isValidRgNumber(value.toString());
            if (!isValid){
                return String.format("O campo %s nao contem um RG valido", name);
            }
        }
        return null;
    }

    boolean isValidRgNumber(String rgNumber) {
        if (rgNumber.length() != 9) {
            return false;
        }
        return rgNumber.matches("[0-9]+");
    }
}
