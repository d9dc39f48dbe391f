/*
 * Calculator.expr evaluates arithmetic text and ignores surrounding spaces: 2*(1+0.5)+0.5 gives
 * 3.5. Empty text, a trailing operator, letters, an unknown name, division by zero and an unclosed
 * bracket all throw NumberFormatException.
 */
package jalvazo.com.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CalculatorTest {

    @Test
    void evaluatesExpressions() {
        assertEquals(3.5, Calculator.expr(" 2*(1+0.5) + 0.5 "), 1e-12);
    }

    @Test
    void badInputIsNumberFormatException() {
        for (String text : new String[] { "", "1+", "abc", "2*x", "1/0", "(1" }) {
            assertThrows(NumberFormatException.class, () -> Calculator.expr(text), text);
        }
    }
}
