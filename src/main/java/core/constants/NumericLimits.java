package core.constants;

import java.math.BigDecimal;

/**
 * Limites numéricos dos valores aceitos (FormatUtils.isWithinLimit).
 */
public class NumericLimits {

    public static final BigDecimal MAX_INT_DECIMAL = BigDecimal.valueOf(Integer.MAX_VALUE);
}
