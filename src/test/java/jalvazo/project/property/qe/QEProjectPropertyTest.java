/*
 * Runs pw.x on a project's optimization input for a silicon pair with one atom displaced, then
 * checks what QEProjectProperty reads from the output. The SCF energies, optimization energies and
 * geometry list must be converged, kept in the property file, and left unchanged by a later output
 * without energies. The test needs pw.x on the path and the Quantum ESPRESSO example
 * pseudopotential.
 */
package jalvazo.project.property.qe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.Project;
import jalvazo.project.qe.QEProject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class QEProjectPropertyTest {

    @Test
    void pwOutputOfAnOptimizationFillsAndKeepsTheResults() throws Exception {
        TestEnv.home();
        File directory = Files.createTempDirectory("pw").toFile();
        try (InputStream in = new GZIPInputStream(new FileInputStream("/usr/share/doc/quantum-espresso/examples/EPW/sic/pp/Si.pz-vbc.UPF.gz"))) {
            // The pseudopotential is unpacked beside the input, and pseudo_dir below points pw.x
            // at this folder.
            Files.copy(in, new File(directory, "Si.pz-vbc.UPF").toPath());
        }
        File structure = new File(directory, "si.in");
        // The second Si sits at x = 0.27 instead of 0.25 in alat units, so the relaxation moves it
        // along x.
        Files.writeString(structure.toPath(), "&CONTROL\n calculation='scf'\n/\n&SYSTEM\n ibrav=2, celldm(1)=10.2, nat=2, ntyp=1, ecutwfc=12\n/\n"
                + "&ELECTRONS\n/\nATOMIC_SPECIES\nSi 28.086 Si.pz-vbc.UPF\nATOMIC_POSITIONS alat\nSi 0 0 0\nSi 0.27 0.25 0.25\nK_POINTS automatic\n2 2 2 0 0 0\n");

        // the project's optimization input, run by pw.x
        QEProject qeProject = Project.getInstance(structure).getQEProject();
        QEInput input = qeProject.getQEInputOptimiz();
        // Strings in a QE namelist need their own quotes, hence the single quotes around both
        // paths.
        input.getNamelist("CONTROL").setValue(QEValueBase.getInstance("pseudo_dir", "'" + directory.getPath() + "'"));
        input.getNamelist("CONTROL").setValue(QEValueBase.getInstance("outdir", "'" + directory.getPath() + "/out'"));
        File output = new File(qeProject.getDirectory(), "espresso.opt.out");
        ProcessBuilder builder = new ProcessBuilder("pw.x").redirectOutput(output).redirectErrorStream(true);
        builder.environment().put("OMP_NUM_THREADS", "1");
        Process process = builder.start();
        // The input goes to pw.x's standard input, which is then closed so pw.x reaches its end.
        process.getOutputStream().write(input.toString().getBytes());
        process.getOutputStream().close();
        // waitFor gives false if pw.x is still running after 120 s.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));

        assertTrue(qeProject.getProperty().readPWOutput(output), Files.readString(output.toPath()));
        QEProjectProperty property = new QEProjectProperty(qeProject.getDirectoryPath()); // read again from its file
        QEProjectEnergies scf = property.getScfEnergies();
        QEProjectEnergies opt = property.getOptEnergies();
        QEProjectGeometryList geometries = property.getOptList();
        assertTrue(scf.isConverged() && opt.isConverged() && geometries.isConverged());
        assertEquals(opt.getEnergy(opt.numEnergies() - 1), scf.getEnergy(scf.numEnergies() - 1));
        assertTrue(opt.getEnergy(opt.numEnergies() - 1) < opt.getEnergy(0));
        assertEquals(opt.numEnergies(), geometries.numGeometries()); // the first structure and one per BFGS step
        QEProjectGeometry first = geometries.getGeometry(0);
        QEProjectGeometry last = geometries.getGeometry(geometries.numGeometries() - 1);
        // Expected x is 0.27 × 10.2 bohr × 0.529177 Å per bohr ≈ 1.4573 Å, so the geometries are
        // stored in Å.
        assertEquals(0.27 * 10.2 * 0.529177, first.getX(1), 1.0e-4);
        assertNotEquals(first.getX(1), last.getX(1));
        assertEquals(last.getY(1), first.getY(1), 1.0e-5); // the atoms move along x only, by symmetry
        // For ibrav 2 the first lattice vector begins with -a/2, giving -0.5 × 5.3976 ≈ -2.6988 Å.
        assertEquals(-0.5 * 10.2 * 0.529177, last.getCell()[0][0], 1.0e-4);

        // an output without energies changes nothing
        assertTrue(!property.readPWOutput(new java.io.StringReader("Error in routine cdiaghg\n")));
        assertEquals(scf.numEnergies(), property.getScfEnergies().numEnergies());
    }
}
