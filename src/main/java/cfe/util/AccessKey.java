/*
 * Builds a digit access key by joining fixed-width parts in a set order and appending a modulo 11
 * check digit. State, year, month, taxpayer, series and number setters left-pad with zeros; kind,
 * type and random code go in as given. Set every part before getAccessKey, because an unset part
 * joins as the text null.
 */
package cfe.util;

public class AccessKey {
    private String stateCode;
    private String yearCode;
    private String monthCode;
    private String taxpayerId;
    private String emissionKind;
    private String series;
    private String number;
    /**
     * Starts as a random 8-digit value from HashUtil unless setRandomCode replaces it.
     */
    private String randomCode = HashUtil.randomDigits(10);
    private String emissionType;

    public void setEmissionType(String type){
        emissionType = type;
    }
    public void setEmissionKind(String kind) {
        emissionKind = kind;
    }

    public void setStateCode(String value) {
        stateCode = XmlUtil.padLeft(value, 2);
    }

    public void setYearCode(String value) {
        yearCode = XmlUtil.padLeft(value, 2);
    }

    public void setMonthCode(String value) {
        monthCode = XmlUtil.padLeft(value, 2);
    }

    public void setTaxpayerId(String value) {
        taxpayerId = XmlUtil.padLeft(value, 14);
    }

    public void setNumber(String value) {
        number = XmlUtil.padLeft(value, 9);
    }

    public void setSeries(String value) {
        series = XmlUtil.padLeft(value, 3);
    }

    public void setRandomCode(String code) {
        randomCode = code;
    }

    private String buildKeyBase() {
        return stateCode + yearCode + monthCode + taxpayerId + emissionKind + series + number + emissionType + randomCode;
    }

    // Dígito verificador módulo 11, com pesos de 2 a 9 aplicados da direita para a esquerda
    public int computeCheckDigit() {
        int[] weights = new int[]{2, 3, 4, 5, 6, 7, 8, 9};
        int position = 42;
        int sum = 0;
        while (position >= 0) {
            // Weights restart at 2 on each pass, so index 42 gets 2, index 35 gets 9 and index 34
            // gets 2 again; an index beyond the digit string fails to parse and adds 0.
            for (int weightIndex = 0; weightIndex < weights.length && position >= 0; position--, weightIndex++) {
                String digits = buildKeyBase().replaceAll("[^0-9]", "");
                int digit = 0;
                try { digit = Integer.parseInt(digits.substring(position, position + 1)); } catch (Exception e) {}
                sum += digit * weights[weightIndex];
            }
        }
        int remainder = sum % 11;
        // A sum of 105 leaves 6 and gives digit 5; sums leaving 0 or 1, such as 100, give 0.
        if (remainder == 0 || remainder == 1) return 0;
        return 11 - remainder;
    }

    public String getAccessKey() {
        return buildKeyBase() + computeCheckDigit();
    }
}
