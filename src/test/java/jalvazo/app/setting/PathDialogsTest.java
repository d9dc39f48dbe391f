/*
 * Checks the six program path dialogs, and the extra settings in the Julia, LAMMPS and NeuralMD
 * dialogs, by driving them through DialogDriver and reading the results back from the path
 * singletons. Each check first seeds a known value, so shown reveals what the dialog opened with.
 * The dialog then saves new values, refuses bad input and clears its fields when given blanks. The
 * second test sets the settings it changed back to false or empty before it ends.
 */
package jalvazo.app.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.com.path.APPath;
import jalvazo.com.path.JuliaPath;
import jalvazo.com.path.LMPath;
import jalvazo.com.path.NMDPath;
import jalvazo.com.path.ProgramPath;
import jalvazo.com.path.PyPath;
import jalvazo.com.path.QEPath;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PathDialogsTest {

    @Test
    void eachPathDialogShowsAndSavesFoldersAndRefusesMissingFolder() throws Exception {
        String home = TestEnv.home().getPath();
        String bin = new File(home, "bin").getPath();
        new File(bin).mkdirs();
        // Map.of gives no fixed iteration order, so each entry must stand on its own; Python and
        // Julia are the two without an MPI field.
        Map<String, ProgramPath> items = Map.of("pythonMItem", PyPath.getInstance(), "juliaMItem",
                JuliaPath.getInstance(), "apSetMItem", APPath.getInstance(), "nmdSetMItem", NMDPath.getInstance(),
                "qeSetMItem", QEPath.getInstance(), "lmSetMItem", LMPath.getInstance());
        for (Map.Entry<String, ProgramPath> entry : items.entrySet()) {
            ProgramPath path = entry.getValue();
            boolean mpi = !(path instanceof PyPath || path instanceof JuliaPath);
            // Seeding home lets the first run check that the dialog opens with the stored folder
            // before bin replaces it.
            path.setPath(home);
            DialogDriver driver = mpi ? DialogDriver.run(entry.getKey(), "pathField", bin, "mpiField", bin)
                    : DialogDriver.run(entry.getKey(), "pathField", bin);
            assertEquals(home, driver.shown.get("pathField"));
            assertEquals(mpi, driver.shown.containsKey("mpiField"));
            assertEquals(bin, path.getPath());
            assertEquals(mpi ? bin : null, path.getMPIPath());

            // A nonexistent folder in either field must be refused with a message and must leave
            // the saved path at bin.
            for (String field : mpi ? List.of("pathField", "mpiField") : List.of("pathField")) {
                driver = DialogDriver.run(entry.getKey(), field, home + "/missing");
                assertNotNull(driver.message, field);
            }
            assertEquals(bin, path.getPath());

            // For a program without MPI the second pair repeats pathField, so the later empty
            // value wins; blank or whitespace input must clear both paths to null.
            DialogDriver.run(entry.getKey(), "pathField", "  ", mpi ? "mpiField" : "pathField", "");
            assertNull(path.getPath());
            assertNull(path.getMPIPath());
        }
    }

    @Test
    void otherSettingsOfJuliaLammpsAndNeuralMDReachTheirReaders() throws Exception {
        File license = new File(TestEnv.home(), "neuralmd.lic");
        license.createNewFile();
        // Seeding false and zero makes the values the dialogs open with predictable; for example,
        // gpusField then shows "0".
        LMPath.getInstance().setUsingFreeEditor(false);
        NMDPath.getInstance().setNumGPUs(0);
        DialogDriver.run("juliaMItem", "gzipCheck", "true");
        assertTrue(JuliaPath.getInstance().usingTB3GzipXML());
        DialogDriver driver = DialogDriver.run("lmSetMItem", "freeEditorCheck", "true");
        assertEquals("false", driver.shown.get("freeEditorCheck"));
        assertTrue(LMPath.getInstance().usingFreeEditor());

        driver = DialogDriver.run("nmdSetMItem", "licenseField", license.getPath(), "gpusField", "2");
        assertEquals("0", driver.shown.get("gpusField"));
        assertEquals(2, NMDPath.getInstance().getNumGPUs());
        assertEquals(license.getPath(), NMDPath.getInstance().getLicensePath());
        // A negative count, a non-number and a missing license file must each be refused, and the
        // GPU count stays at 2.
        for (String[] invalid : new String[][] { { "gpusField", "-1" }, { "gpusField", "two" },
                { "licenseField", license.getPath() + ".no" } }) {
            assertNotNull(DialogDriver.run("nmdSetMItem", invalid).message, invalid[1]);
        }
        assertEquals(2, NMDPath.getInstance().getNumGPUs());

        DialogDriver.run("nmdSetMItem", "licenseField", "", "gpusField", "");
        assertEquals(0, NMDPath.getInstance().getNumGPUs());
        assertNull(NMDPath.getInstance().getLicensePath());
        DialogDriver.run("lmSetMItem", "freeEditorCheck", "false");
        DialogDriver.run("juliaMItem", "gzipCheck", "false");
        assertFalse(LMPath.getInstance().usingFreeEditor() || JuliaPath.getInstance().usingTB3GzipXML());
    }
}
