/*
 * Length checks that throw a specific exception for the first limit broken; value must not be
 * null, because length() is called first.
 */
package cfe.util;

import exceptions.MaxDecimalsException;
import exceptions.MaxLengthException;
import exceptions.MinDecimalsException;
import exceptions.MinLengthException;

public class SizeValidator {

    /**
     * Takes max before min, and the max check runs first.
     */
    public static void checkLength(String value, int max, int min) throws MaxLengthException, MinLengthException {
        if(value.length() > max) //Excedeu o limite máximo de caracteres
            throw new MaxLengthException(max);
        if(value.length() < min) //Não atingiu o limite mínimo de caracteres
            throw new MinLengthException(min);
    }

    /**
     * Counted length leaves out the digits after the dot but keeps the dot, so 12.345 counts 3
     * characters and 3 decimals; with maxLength 15, minLength 3, minDecimals 0 and maxDecimals 2
     * it throws MaxDecimalsException.
     */
    public static void checkDecimalLength(String value, int maxLength, int minLength, int maxDecimals, int minDecimals) throws MinLengthException, MaxLengthException, MaxDecimalsException, MinDecimalsException {
        if((value.length() - countDecimals(value)) > maxLength)
            throw new MaxLengthException(maxLength);
        if(value.length() - countDecimals(value) < minLength)
            throw new MinLengthException(minLength);
        if(countDecimals(value) < minDecimals)
            throw new MinDecimalsException(minDecimals);
        if(countDecimals(value) > maxDecimals)
            throw new MaxDecimalsException(maxDecimals);
    }

    private static int countDecimals(String value) {
        int index = value.indexOf(".");
        // Uses the first dot; both 5. and 5 have zero decimals.
        int decimals = index < 0 ? 0 : value.length() - index - 1;
        return decimals;
    }
}
