/*
 * An immutable value of one of four types, built by getInstance from a literal or from a Java int,
 * double or boolean. It stores the name without whitespace and the value as text. Each getter
 * converts between types: logicals read as 1 or 0 numerically, numbers read as true when nonzero,
 * and getLiteral quotes only character values.
 */
package jalvazo.input.qe.namelist;

import java.util.Locale;
import java.util.regex.Pattern;

// an immutable namelist value: integer, real, logical or character, kept with its Fortran literal
public final class QEValueBase implements QEValue {

    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");

    /**
     * Matches 1.0, 1., .5 and exponents with d or D, e.g. 1.0d-8. Plain digits never get here,
     * because INTEGER is tried first.
     */
    private static final Pattern REAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eEdD][+-]?\\d+)?");

    /**
     * Accepts .true., T, f. and similar forms, in any case.
     */
    private static final Pattern LOGICAL = Pattern.compile("\\.?(true|false|t|f)\\.?", Pattern.CASE_INSENSITIVE);

    private enum Type {
        INTEGER, REAL, LOGICAL, CHARACTER
    }

    // the value of a literal: 'text' or "text" is character, 4 integer, 1.0d-8 real, .true. logical, other words character
    public static QEValue getInstance(String name, String value) {
        String literal = value == null ? "" : value.trim();
        // Quotes are stripped only when both ends match and the literal has at least two
        // characters, so 'Si' gives Si, while a lone ' falls through to character text.
        if (literal.length() > 1 && (literal.startsWith("'") && literal.endsWith("'") || literal.startsWith("\"") && literal.endsWith("\""))) {
            return new QEValueBase(name, Type.CHARACTER, literal.substring(1, literal.length() - 1));
        } else if (INTEGER.matcher(literal).matches()) {
            return new QEValueBase(name, Type.INTEGER, literal);
        } else if (REAL.matcher(literal).matches()) {
            return new QEValueBase(name, Type.REAL, literal);
        } else if (LOGICAL.matcher(literal).matches()) {
            // Normalized by the presence of t: T and .true. store .true., and since f and false
            // contain no t, they store .false.
            return new QEValueBase(name, Type.LOGICAL, literal.toLowerCase(Locale.ROOT).contains("t") ? ".true." : ".false.");
        }
        // Anything else, e.g. an unquoted word, becomes character text as it is. A null or blank
        // literal gives empty text.
        return new QEValueBase(name, Type.CHARACTER, literal);
    }

    public static QEValue getInstance(String name, int value) {
        return new QEValueBase(name, Type.INTEGER, Integer.toString(value));
    }

    public static QEValue getInstance(String name, double value) {
        return new QEValueBase(name, Type.REAL, Double.toString(value));
    }

    public static QEValue getInstance(String name, boolean value) {
        return new QEValueBase(name, Type.LOGICAL, value ? ".true." : ".false.");
    }

    private String name;

    private Type type;

    private String text;

    private QEValueBase(String name, Type type, String text) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("name is empty.");
        }

        // Inner whitespace is removed too, so "ecut wfc" becomes ecutwfc.
        this.name = name.trim().replaceAll("\\s+", "");
        this.type = type;
        this.text = text;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getIntegerValue() {
        if (this.type == Type.LOGICAL) {
            return this.getLogicalValue() ? 1 : 0;
        }
        // The real value is truncated toward zero, e.g. 2.7 gives 2 and -2.7 gives -2.
        return (int) this.getRealValue();
    }

    @Override
    public double getRealValue() {
        if (this.type == Type.LOGICAL) {
            return this.getLogicalValue() ? 1.0 : 0.0;
        }
        try {
            // Fortran d exponents become e, e.g. 1.0d-8 parses as 1.0e-8. Text that still fails to
            // parse, such as most character values, gives 0.0.
            return Double.parseDouble(this.text.replace('d', 'e').replace('D', 'e'));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    @Override
    public boolean getLogicalValue() {
        if (this.type == Type.INTEGER || this.type == Type.REAL) {
            return this.getRealValue() != 0.0;
        }
        // Character text counts as true only if it is itself a logical literal that contains t.
        return LOGICAL.matcher(this.text).matches() && this.text.toLowerCase(Locale.ROOT).contains("t");
    }

    @Override
    public String getCharacterValue() {
        return this.text;
    }

    // the value as written in a namelist
    public String getLiteral() {
        // Only character values are quoted again, with single quotes.
        return this.type == Type.CHARACTER ? "'" + this.text + "'" : this.text;
    }

    @Override
    public String toString() {
        return this.name + " = " + this.getLiteral();
    }
}
