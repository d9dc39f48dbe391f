/*
 * Checks the four file-name predicates of ForceFieldUtil. Each one accepts its own kind of name,
 * including the neural MD name followed by "_Si" and the ".mod" and ".alloy" extensions. None of
 * them accepts the plain job file names in the loop.
 */
package jalvazo.com.forcefield;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ForceFieldUtilTest {

    // the files that LMSSHRunner sends with a LAMMPS job
    @Test
    void recognisesForceFieldFiles() {
        assertTrue(ForceFieldUtil.isNeuralMDFileName(ForceFieldUtil.getNeuralMDFileName() + "_Si"));
        assertTrue(ForceFieldUtil.isReaxFileName(ForceFieldUtil.getReaxFileName()));
        assertTrue(ForceFieldUtil.isTersoffFamilyFileName("SiC.tersoff"));
        assertTrue(ForceFieldUtil.isTersoffFamilyFileName("Si.tersoff.mod"));
        assertTrue(ForceFieldUtil.isEAMFamilyFileName("Cu_u3.eam"));
        assertTrue(ForceFieldUtil.isEAMFamilyFileName("AlCu.eam.alloy"));
        // ".eam" on its own, with nothing before the dot, must not count as an EAM file; the name
        // is passed as the message so that a failure shows which one matched.
        for (String name : new String[] { "lammps.in", "log.lammps", ".eam", "lammps.data" }) {
            assertFalse(ForceFieldUtil.isNeuralMDFileName(name) || ForceFieldUtil.isReaxFileName(name)
                    || ForceFieldUtil.isTersoffFamilyFileName(name) || ForceFieldUtil.isEAMFamilyFileName(name), name);
        }
    }
}
