/*
 * Tests opening XYZ files as projects: a molecule gets a vacuum box, an extended XYZ keeps its
 * lattice and finds its project folder again, malformed files give null, and a job's status
 * survives storing, restoring and clearing.
 */
package jalvazo.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ProjectTest {

    private static File writeFile(String name, String text) throws Exception {
        TestEnv.home();
        File file = new File(Files.createTempDirectory("xyz").toFile(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    void moleculeWithoutLatticeGetsVacuumBoxAroundItsCentre() throws Exception {
        Project project = Project.getInstance(writeFile("co.xyz", "2\n\nC 0 0 0\nO 0 0 1.2\n").getPath());
        double[][] lattice = project.getCell().copyLattice();
        // Without a lattice, each edge is the molecule's extent plus 10, so x gets 0 + 10 = 10 and
        // z gets 1.2 + 10 = 11.2; the atoms shift by 5, which puts carbon's x and z at 5.
        assertEquals(10.0, lattice[0][0], 1.0e-8);
        assertEquals(11.2, lattice[2][2], 1.0e-8);
        Atom carbon = project.getCell().listAtoms(true)[0];
        assertEquals(5.0, carbon.getX(), 1.0e-8);
        assertEquals(5.0, carbon.getZ(), 1.0e-8);
    }

    @Test
    void extendedXYZKeepsLatticeAndReopeningTheFileFindsItsFolder() throws Exception {
        File file = writeFile("si.xyz", "1\nLattice=\"0 2.7 2.7 2.7 0 2.7 2.7 2.7 0\"\nSi 0 0 0\n");
        Project project = Project.getInstance(file.getPath());
        // The Lattice string is read three numbers per vector, so row 1 is "2.7 0 2.7" and its
        // first entry is 2.7.
        assertEquals(2.7, project.getCell().copyLattice()[1][0], 1.0e-8);
        // The project folder lies under the test home, not beside the file, yet the file stays
        // related to it and opening it again gives the same project.
        assertTrue(project.getDirectory().getPath().startsWith(new File(TestEnv.home(), "").getPath()));
        assertTrue(project.isRelatedFile(file.getPath()));
        assertTrue(Project.isProjectFile(project.getDirectoryPath()));
        assertTrue(project.isSameAs(Project.getInstance(file)));
    }

    @Test
    void malformedFilesAndLatticesAreRefused() throws Exception {
        // A count of 3 with only one atom line, a lattice of six numbers and a lattice whose third
        // vector is zero each give null.
        assertNull(Project.getInstance(writeFile("short.xyz", "3\n\nO 0 0 0\n")));
        assertNull(Project.getInstance(writeFile("lat.xyz", "1\nLattice=\"1 0 0 0 1 0\"\nH 0 0 0\n")));
        assertNull(Project.getInstance(writeFile("flat.xyz", "1\nLattice=\"1 0 0 0 1 0 0 0 0\"\nH 0 0 0\n")));
        // The .txt name is all that keeps this valid XYZ text from being a project file.
        assertFalse(Project.isProjectFile(writeFile("notes.txt", "1\n\nH 0 0 0\n").getPath()));
        Cell cell = Cell.getEmptyCell();
        // The first and second vectors are parallel, so the volume is zero and moving to this
        // lattice throws.
        assertThrows(ZeroVolumCellException.class, () -> cell.moveLattice(new double[][] { { 1, 0, 0 }, { 2, 0, 0 }, { 0, 0, 1 } }, 0));
    }

    @Test
    void calculationStatusIsStoredRestoredAndCleared() throws Exception {
        Project project = Project.getInstance(writeFile("job.xyz", "1\n\nH 0 0 0\n"));
        project.setJob("localhost", "12");
        project.storeCalculationStatus();
        project.setJob("other", "13");
        project.restoreCalculationStatus();
        assertEquals("localhost", project.getRemoteHostName());
        assertNull(project.getRemoteSSHServer()); // run here: no server, nothing to fetch offline
        assertFalse(project.canGoOffline());
        project.clearCalculationStatus();
        // The status is also gone for a project reopened from its folder, so clearing reaches what
        // is stored there.
        assertNull(Project.getInstance(project.getDirectory()).getRemoteHostName());
    }
}
