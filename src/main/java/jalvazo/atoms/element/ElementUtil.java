/*
 * Looks up element data in one packed table indexed by atomic number. Entry n-1 is a
 * comma-separated item holding the symbol, covalent radius and hex colour of element n, separated
 * by spaces, and each lookup splits the entry it needs. toAtomNum turns a free-form atom label
 * into an atomic number by matching its leading letters against the symbols. Outside the table's
 * range, the other lookups return null, a 1.50 default radius or HOTPINK.
 */
package jalvazo.atoms.element;

import javafx.scene.paint.Color;

public final class ElementUtil {

    // symbol, covalent radius [angstrom], colour (Jmol-like)
    private static final String[] TABLE = ("H 0.31 FFFFFF,He 0.28 D9FFFF,Li 1.28 CC80FF,Be 0.96 C2FF00,B 0.84 FFB5B5,C 0.76 909090,"
            + "N 0.71 3050F8,O 0.66 FF0D0D,F 0.57 90E050,Ne 0.58 B3E3F5,Na 1.66 AB5CF2,Mg 1.41 8AFF00,Al 1.21 BFA6A6,"
            + "Si 1.11 F0C8A0,P 1.07 FF8000,S 1.05 FFFF30,Cl 1.02 1FF01F,Ar 1.06 80D1E3,K 2.03 8F40D4,Ca 1.76 3DFF00,"
            + "Sc 1.70 E6E6E6,Ti 1.60 BFC2C7,V 1.53 A6A6AB,Cr 1.39 8A99C7,Mn 1.39 9C7AC7,Fe 1.32 E06633,Co 1.26 F090A0,"
            + "Ni 1.24 50D050,Cu 1.32 C88033,Zn 1.22 7D80B0,Ga 1.22 C28F8F,Ge 1.20 668F8F,As 1.19 BD80E3,Se 1.20 FFA100,"
            + "Br 1.20 A62929,Kr 1.16 5CB8D1,Rb 2.20 702EB0,Sr 1.95 00FF00,Y 1.90 94FFFF,Zr 1.75 94E0E0,Nb 1.64 73C2C9,"
            + "Mo 1.54 54B5B5,Tc 1.47 3B9E9E,Ru 1.46 248F8F,Rh 1.42 0A7D8C,Pd 1.39 006985,Ag 1.45 C0C0C0,Cd 1.44 FFD98F,"
            + "In 1.42 A67573,Sn 1.39 668080,Sb 1.39 9E63B5,Te 1.38 D47A00,I 1.39 940094,Xe 1.40 429EB0,Cs 2.44 57178F,"
            + "Ba 2.15 00C900,La 2.07 70D4FF,Ce 2.04 FFFFC7,Pr 2.03 D9FFC7,Nd 2.01 C7FFC7,Pm 1.99 A3FFC7,Sm 1.98 8FFFC7,"
            + "Eu 1.98 61FFC7,Gd 1.96 45FFC7,Tb 1.94 30FFC7,Dy 1.92 1FFFC7,Ho 1.92 00FF9C,Er 1.89 00E675,Tm 1.90 00D452,"
            + "Yb 1.87 00BF38,Lu 1.87 00AB24,Hf 1.75 4DC2FF,Ta 1.70 4DA6FF,W 1.62 2194D6,Re 1.51 267DAB,Os 1.44 266696,"
            + "Ir 1.41 175487,Pt 1.36 D0D0E0,Au 1.36 FFD123,Hg 1.32 B8B8D0,Tl 1.45 A6544D,Pb 1.46 575961,Bi 1.48 9E4FB5,"
            + "Po 1.40 AB5C00,At 1.50 754F45,Rn 1.50 428296").split(",");

    private static final double DEFAULT_RADIUS = 1.50;

    private ElementUtil() {
    }

    public static String toElementName(int atomNum) {
        if (atomNum < 1 || atomNum > TABLE.length) {
            return null;
        }

        // Field 0 of the entry is the symbol; e.g. atomNum 8 gives "O".
        return TABLE[atomNum - 1].split(" ")[0];
    }

    // atomic number of a name such as "Fe", "fe2" or "O_a"; 0 if unknown
    public static int toAtomNum(String name) {
        // Everything from the first non-letter on is cut off, so "Fe2" gives "Fe" and "O_a" gives
        // "O". A null label, or one starting with a digit, leaves an empty symbol, the loop
        // doesn't run, and the result is 0.
        String symbol = name == null ? "" : name.trim().replaceAll("[^A-Za-z].*$", "");
        // Two letters are tried before one, and case is normalised first. So "CO" matches cobalt
        // rather than carbon, while "Cx" finds no two-letter symbol and falls back to "C".
        for (int len = Math.min(2, symbol.length()); len > 0; len--) {
            String head = symbol.substring(0, 1).toUpperCase() + symbol.substring(1, len).toLowerCase();
            for (int i = 0; i < TABLE.length; i++) {
                // The trailing space keeps "C" from matching entries such as "Cl" or "Ca".
                if (TABLE[i].startsWith(head + " ")) {
                    return i + 1;
                }
            }
        }

        return 0;
    }

    public static double getCovalentRadius(int atomNum) {
        // Field 1 is the radius; e.g. atomNum 6 reaches the sixth entry and gives 0.76.
        return atomNum < 1 || atomNum > TABLE.length ? DEFAULT_RADIUS : Double.parseDouble(TABLE[atomNum - 1].split(" ")[1]);
    }

    public static Color getDefaultColor(int atomNum) {
        // Field 2 is a six-digit hex code, which gets a "#" prefix for Color.web.
        return atomNum < 1 || atomNum > TABLE.length ? Color.HOTPINK : Color.web("#" + TABLE[atomNum - 1].split(" ")[2]);
    }
}
