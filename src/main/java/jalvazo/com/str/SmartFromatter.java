package jalvazo.com.str;

import java.math.BigDecimal;
import java.math.MathContext;

// short text of numbers: rounding noise and trailing zeros are dropped (0.30000000000000004 -> "0.3").
public final class SmartFromatter {

    private static final MathContext DIGITS = new MathContext(12);

    private SmartFromatter() {
    }

    public static String formatDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        return new BigDecimal(value).round(DIGITS).stripTrailingZeros().toPlainString();
    }
}
