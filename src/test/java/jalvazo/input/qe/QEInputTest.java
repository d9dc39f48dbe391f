/*
 * QEInput parses namelists and cards from text and gives typed values; namelist names match
 * whatever their case. It builds the lattice and cell from ibrav and celldm and writes back text
 * that reparses to the same text. updateInputData refuses malformed text with an IOException that
 * names the problem, and the input it held before stays unchanged.
 */
package jalvazo.input.qe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.input.qe.card.QEKPoints;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.input.qe.namelist.QEValueBase;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class QEInputTest {

    /**
     * A two-atom cell with ibrav 4 and celldm(3) 1.6. The slash in the "!" comment must not close
     * the namelist, the second atom carries the fix flags 0 0 1, tpiba_b is not an automatic grid,
     * and CONSTRAINTS must come back in the output.
     */
    private static final String HEX = "&control\n calculation = 'relax', outdir = './out/' ! a comment / with a slash\n/\n"
            + "&SYSTEM\n ibrav = 4\n celldm(1) = 4.6, celldm(3) = 1.6\n nat = 2, ntyp = 1\n ecutwfc = 30.0d0, nosym = .true.\n/\n"
            + "&ELECTRONS\n/\n&IONS\n/\nATOMIC_SPECIES\n Mg 24.305 Mg.pbe.UPF\nATOMIC_POSITIONS {crystal}\n"
            + " Mg 0.333333333 0.666666667 0.25\n Mg 0.666666667 0.333333333 0.75 0 0 1\nK_POINTS tpiba_b\n 2\n 0 0 0 10\n 0.5 0 0 1\n"
            + "CONSTRAINTS\n 1\n 'distance' 1 2\n";

    @Test
    void readsNamelistsAndCardsAndWritesAnInputThatReadsTheSame() throws Exception {
        QEInput input = new QEInput(HEX);
        // "CONTROL" and "system" find "&control" and "&SYSTEM".
        assertEquals("./out/", input.getNamelist("CONTROL").getValue("outdir").getCharacterValue());
        // "30.0d0" is read as 30.0.
        assertEquals(30.0, input.getNamelist("system").getValue("ecutwfc").getRealValue());
        assertTrue(input.getNamelist("SYSTEM").getValue("nosym").getLogicalValue());
        // ibrav reads 0 although the input says 4; the written text holds "ibrav = 0" and a
        // CELL_PARAMETERS angstrom card, as the second test relies on.
        assertEquals(0, input.getNamelist("SYSTEM").getValue("ibrav").getIntegerValue());

        // celldm(1) times QEInput.BOHR gives a; for ibrav 4 the second vector starts at -0.5a and
        // the third is 1.6a along z, the c/a of celldm(3).
        double a = 4.6 * QEInput.BOHR;
        double[][] lattice = input.getLattice();
        assertEquals(-0.5 * a, lattice[1][0], 1.0e-10);
        assertEquals(1.6 * a, lattice[2][2], 1.0e-10);
        // The second atom's crystal z, 0.75, times c = 1.6a gives its Cartesian z.
        assertEquals(0.75 * 1.6 * a, input.toCell().listAtoms(true)[1].getZ(), 1.0e-8);
        assertFalse(input.getCard(QEKPoints.class).isAutomatic());

        String text = input.toString();
        // The braces around crystal are dropped on writing.
        assertTrue(text.contains("ATOMIC_POSITIONS crystal"), text);
        assertTrue(text.contains("0.7500000000  0 0 1"), text); // fixed coordinates kept
        // The CONSTRAINTS lines are written without their leading spaces.
        assertTrue(text.contains("CONSTRAINTS\n1\n'distance' 1 2"), text);
        QEInput again = new QEInput(text);
        // A second round trip must give identical text, so the written form reads back as itself.
        assertEquals(text, again.toString());

        QEValue character = QEValueBase.getInstance("calculation", "scf");
        // A text value such as scf is written in quotes; "1.D-8" is read as 1.0e-8.
        assertEquals("calculation = 'scf'", character.toString());
        assertEquals(10, QEValueBase.getInstance("nstep", "10").getIntegerValue());
        assertEquals(1.0e-8, QEValueBase.getInstance("conv_thr", "1.D-8").getRealValue());
    }

    @Test
    void malformedInputIsRefusedAndChangesNothing() throws Exception {
        QEInput input = new QEInput(HEX);
        String text = input.toString();
        String[][] cases = {
                { "&ELECTRONS\n/\n", "&ELECTRONS\n", "&ELECTRONS (line" },
                { "Mg     24.30500", "Al     24.30500", "Mg is not in ATOMIC_SPECIES" },
                { "nat = 2", "nat = 1", "nat = 1 but 2 atoms" },
                { "ibrav = 0\n", "", "ibrav is missing" },
                { "CELL_PARAMETERS angstrom", "CELL_PARAMETERS furlong", "unit furlong" },
                { "ecutwfc = 30.0d0", "ecutwfc 30.0", "name = value expected" },
                { "ecutwfc = 30.0d0", "ecutwfc = thirty", "a number, .true., .false. or a quoted text expected" },
                { "K_POINTS tpiba_b\n  2", "K_POINTS automatic\n  2", "K_POINTS automatic" },
                { "&CONTROL", "Hello\n&CONTROL", "line 1: a namelist or a card expected" } };
        for (String[] c : cases) {
            // The original text must be present; otherwise replace would leave the text unchanged.
            assertTrue(text.contains(c[0]), c[0]);
            IOException e = assertThrows(IOException.class, () -> input.updateInputData(text.replace(c[0], c[1])));
            assertTrue(e.getMessage().contains(c[2]), e.getMessage());
            // After each refused update, toString is unchanged, so a failed parse leaves the
            // stored input as it was.
            assertEquals(text, input.toString());
        }
    }
}
