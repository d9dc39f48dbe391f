/*
 * Checks that ScfConditionEqualizer makes the SCF inputs put into it share pseudopotentials,
 * Hubbard U and cut-off, matched by element, and that it keeps passing later changes in both
 * directions.
 */
package jalvazo.project.grand.neuralmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import jalvazo.TestEnv;
import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.QESecondaryInput;
import jalvazo.input.qe.card.QEAtomicSpecies;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValueBase;

import org.junit.jupiter.api.Test;

class ScfConditionEqualizerTest {

    /**
     * Each input is a cubic 10 Å box with ecutwfc 25, parsed and then wrapped in a
     * QESecondaryInput.
     */
    private static QEInput input(String species, String positions) throws Exception {
        return new QESecondaryInput(new QEInput("&CONTROL\n/\n&SYSTEM\n ibrav = 1, A = 10.0, ecutwfc = 25.0\n/\n&ELECTRONS\n/\n"
                + "ATOMIC_SPECIES\n" + species + "ATOMIC_POSITIONS angstrom\n" + positions));
    }

    @Test
    void scfInputsOfTheProjectsKeepTheSameConditions() throws Exception {
        TestEnv.home();
        QEInput water = input("O 16.0 O.pbe.UPF\nH 1.0 H.pbe.UPF\n", "O 0 0 0\nH 0.8 0.6 0\nH -0.8 0.6 0\n");
        QEInput hydrogen = input("H 1.0 H.pz.UPF\n", "H 0 0 0\nH 0.74 0 0\n");
        // hubbard_u(2) belongs to water's second species, H; in the hydrogen input H is species 1,
        // which is why hubbard_u(1) is checked below.
        water.getNamelist("SYSTEM").setValue(QEValueBase.getInstance("hubbard_u(2)", 1.5));
        // This 40 is overwritten by water's 25 once both inputs are put, water first.
        hydrogen.getNamelist("SYSTEM").setValue(QEValueBase.getInstance("ecutwfc", 40.0));

        ScfConditionEqualizer equalizer = new ScfConditionEqualizer();
        equalizer.putQEInput("water", water);
        equalizer.putQEInput("hydrogen", hydrogen);

        // the second input takes the pseudopotential, Hubbard U and cut-off of the first
        QEAtomicSpecies species = hydrogen.getCard(QEAtomicSpecies.class);
        QENamelist system = hydrogen.getNamelist("SYSTEM");
        assertEquals("H.pbe.UPF", species.getPseudoName(0));
        assertEquals(1.5, system.getValue("hubbard_u(1)").getRealValue());
        assertEquals(25.0, system.getValue("ecutwfc").getRealValue());

        // then a change of either goes to the other
        water.getCard(QEAtomicSpecies.class).setPseudoPotential(1, "H.pbesol.UPF");
        assertEquals("H.pbesol.UPF", species.getPseudoName(0));
        system.setValue(QEValueBase.getInstance("degauss", 0.02));
        assertEquals(0.02, water.getNamelist("SYSTEM").getValue("degauss").getRealValue());
        // Removals spread too, under the remapped index.
        water.getNamelist("SYSTEM").removeValue("hubbard_u(2)");
        assertNull(system.getValue("hubbard_u(1)"));
    }
}
