package jalvazo.com.math;

import net.objecthunter.exp4j.ExpressionBuilder;

// arithmetic expressions typed by the user, e.g. "2*1.5+sqrt(2)".
public final class Calculator {

    private Calculator() {
    }

    // any expression that cannot be evaluated to a finite number throws NumberFormatException.
    public static double expr(String text) throws NumberFormatException {
        if (text == null || text.isBlank()) {
            throw new NumberFormatException("expression is empty.");
        }

        double value;
        try {
            value = new ExpressionBuilder(text.trim()).build().evaluate();
        } catch (RuntimeException e) {
            NumberFormatException exception = new NumberFormatException("not an expression: " + text);
            exception.initCause(e);
            throw exception;
        }

        if (!Double.isFinite(value)) {
            throw new NumberFormatException("not a finite value: " + text);
        }
        return value;
    }
}
