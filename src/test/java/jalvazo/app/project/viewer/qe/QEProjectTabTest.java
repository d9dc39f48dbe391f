/*
 * Drives the Quantum ESPRESSO tab of the main window through JavaFX, using one window that setUp
 * opens for both tests. The first test opens pw.x input text and checks the cell built from it. It
 * then edits that text in the Input File view and uploads it, has a malformed version refused, and
 * reloads it. The second test builds a QE project from an XYZ cell, checks that every input mode
 * shares one species card and the same atoms, and saves and reopens the project. Windows, the
 * pseudo library and the main controller are shared static state, so each test writes its own
 * temporary files.
 */
package jalvazo.app.project.viewer.qe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.com.env.Environments;
import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.card.QEAtomicSpecies;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.qe.QEInputMode;
import jalvazo.project.qe.QEProject;
import jalvazo.pseudo.qe.QEPseudoLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QEProjectTabTest {

    /**
     * An fcc silicon cell with ibrav = 2 and celldm(1) = 10.2 bohr, which is a = 5.397608 Å, so
     * the primitive vectors have components of a/2 = 2.69880 Å; the second atom sits at crystal
     * (0.25, 0.25, 0.25).
     */
    static final String SI = "&CONTROL\n  calculation = 'scf', prefix = 'si', outdir = './out/'\n/\n"
            + "&SYSTEM\n  ibrav = 2, celldm(1) = 10.2, nat = 2, ntyp = 1, ecutwfc = 12.0\n/\n&ELECTRONS\n/\n"
            + "ATOMIC_SPECIES\n  Si 28.086 Si.pz-vbc.UPF\nATOMIC_POSITIONS crystal\n  Si 0.00 0.00 0.00\n  Si 0.25 0.25 0.25\n"
            + "K_POINTS automatic\n  2 2 2 0 0 0\n";

    /**
     * A water molecule in a cubic box (ibrav = 1, A = 8.0 Å), written with lowercase namelist
     * names and positions in angstrom, to show that such input also opens with its three atoms.
     */
    private static final String H2O = "&control\n calculation='scf'\n/\n&system\n ibrav=1, A=8.0, nat=3, ntyp=2, ecutwfc=25\n/\n"
            + "&electrons\n/\nATOMIC_SPECIES\nO 15.999 O.pz-rrkjus.UPF\nH 1.008 H.pz-rrkjus.UPF\n"
            + "ATOMIC_POSITIONS angstrom\nO 4.0 4.0 4.0\nH 4.76 4.59 4.0\nH 3.24 4.59 4.0\nK_POINTS gamma\n";

    /**
     * Set once in setUp and reused by every test, so projects opened by one test stay open in the
     * same window.
     */
    private static NLFXMainController mainController;

    @BeforeAll
    static void setUp() throws Exception {
        // The FX toolkit has to be running before the main window can be built.
        TestEnv.startFX();
        mainController = TestEnv.mainWindow(1000, 700);
    }

    private static File writeFile(String name, String text) throws Exception {
        // Each call gets a fresh temporary directory, so two files of the same name never collide.
        File file = new File(Files.createTempDirectory("qe").toFile(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static Button button(Node node, String text) {
        // Searches the whole subtree by the .button style class and returns the first button whose
        // text matches exactly; get() throws NoSuchElementException when none does, which fails
        // the test.
        return node.lookupAll(".button").stream().map(Button.class::cast).filter(b -> text.equals(b.getText())).findFirst().get();
    }

    // the text of the message shown (and closed) when an upload is refused, or null
    private static String closeMessage() {
        String message = null;
        // The window list is copied because hiding a window removes it from Window.getWindows()
        // while the loop runs; if several refusal dialogs are open, all are hidden and the last
        // one's text is returned.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            DialogPane pane = window.getScene() != null && window.getScene().getRoot() instanceof DialogPane ? (DialogPane) window.getScene().getRoot() : null;
            if (pane != null && "The input is not uploaded.".equals(pane.getHeaderText())) {
                message = pane.getContentText();
                window.hide();
            }
        }
        return message;
    }

    @Test
    void pwInputOpensAsQETabWhoseInputFileUploadsAndReloads() throws Exception {
        Project water = mainController.showFile(writeFile("h2o.in", H2O));
        // Three atoms and the 8.0 box edge on the diagonal show that lowercase namelists and
        // angstrom positions are read.
        assertEquals(3, water.getCell().numAtoms(true));
        assertEquals(8.0, water.getCell().copyLattice()[2][2], 1.0e-8);

        Project project = mainController.showFile(writeFile("si.in", SI));
        NLFXProjectController controller = TestEnv.onFX(() -> mainController.getProjectController(project));
        assertEquals(ProjectMode.QuantumESPRESSO, project.getMode());
        assertEquals(2, project.getCell().numAtoms(true));
        // With a1 = (a/2)(-1, 0, 1), a2 = (a/2)(0, 1, 1) and a3 = (a/2)(-1, 1, 0), the x of a1 is
        // -a/2 = -2.69880, and the second atom's z is 0.25 × (a/2)(1 + 1 + 0) = a/4 = 1.34940.
        assertEquals(-2.69880, project.getCell().copyLattice()[0][0], 1.0e-5); // fcc, celldm(1) = 10.2 bohr
        assertEquals(1.34940, project.getCell().listAtoms(true)[1].getZ(), 1.0e-5);

        // Widget lookups and button fires have to run on the FX thread, so the whole tab
        // interaction runs inside one onFX call.
        TestEnv.onFX(() -> {
            button(controller.getNode(), "Input File").fire();
            assertEquals(AppMode.INPUT_FILE, controller.getAppMode());
            TextArea area = (TextArea) controller.getNode().lookup(".text-area");
            assertTrue(area.getText().contains("calculation = 'scf'"), area.getText());
            assertTrue(area.getText().contains("ecutwfc = 12.0"));
            assertTrue(area.getText().contains("Si.pz-vbc.UPF"));

            // edited and uploaded: the atom moves, a setting changes
            area.setText(area.getText().replace("ecutwfc = 12.0", "ecutwfc = 14.0").replaceFirst("0\\.2500000000\\s+0\\.2500000000\\s+0\\.2500000000", "0.3 0.25 0.25"));
            // Upload parses the edited text back into the project's cell and QE input; the
            // replaceFirst above matches only the second atom's position as the area writes it,
            // ten decimals per coordinate.
            button(controller.getNode(), "Upload").fire();
            // With a = 5.397608, x = (a/2)(0.3 × -1 + 0.25 × 0 + 0.25 × -1) = -0.275 a ≈ -1.48434.
            assertEquals(-0.275 * 5.397608, project.getCell().listAtoms(true)[1].getX(), 1.0e-5); // 0.3 a1 + 0.25 a2 + 0.25 a3 in fcc
            assertEquals(14.0, project.getQEProject().getQEInputScf().getNamelist("SYSTEM").getValue("ecutwfc").getRealValue());

            // a malformed input is refused with a message and changes nothing
            String uploaded = area.getText();
            // The uploaded text is kept so Reload can be checked against it; declaring three atoms
            // while listing two makes the input malformed.
            area.setText(uploaded.replace("nat = 2", "nat = 3"));
            button(controller.getNode(), "Upload").fire();
            // The refusal comes as a dialog; closeMessage reads its content and hides it so it
            // does not stay open for the rest of the run.
            String message = closeMessage();
            assertNotNull(message);
            assertTrue(message.contains("nat = 3 but 2 atoms"), message);
            // The cell still has two atoms, so the refused upload left the project as it was.
            assertEquals(2, project.getCell().numAtoms(true));

            // Reload puts back the input as last uploaded, not the text first read from the file.
            button(controller.getNode(), "Reload").fire();
            assertEquals(uploaded, area.getText());
        });
    }

    @Test
    void xyzChangedToQEKeepsAnInputPerModeThroughSaveAndReopen() throws Exception {
        // Copies a silicon pseudopotential from the system's quantum-espresso examples into the
        // app's pseudo directory and reloads the library before the QE project is built; the test
        // needs that file on the machine.
        File pseudos = new File(Environments.getFilePaths().getPseudosPath());
        pseudos.mkdirs();
        try (InputStream in = new GZIPInputStream(new FileInputStream("/usr/share/doc/quantum-espresso/examples/EPW/sic/pp/Si.pz-vbc.UPF.gz"))) {
            Files.copy(in, new File(pseudos, "Si.pz-vbc.UPF").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        QEPseudoLibrary.getInstance().reload();

        Project project = mainController.showFile(writeFile("si.xyz",
                "2\nLattice=\"0 2.7 2.7 2.7 0 2.7 2.7 2.7 0\"\nSi 0 0 0\nSi 1.35 1.35 1.35\n"));
        NLFXProjectController controller = TestEnv.onFX(() -> mainController.getProjectController(project));
        TestEnv.onFX(() -> {
            // The project starts from an XYZ file; passing through LAMMPS before QuantumESPRESSO
            // exercises a mode change, after which the tab must offer the Input File button.
            project.setMode(ProjectMode.LAMMPS);
            project.setMode(ProjectMode.QuantumESPRESSO);
            assertTrue(controller.getNode().lookupAll(".button").stream().anyMatch(b -> "Input File".equals(((Button) b).getText())));
        });

        QEProject qeProject = project.getQEProject();
        QEAtomicSpecies species = qeProject.getQEInputGeometry().getCard(QEAtomicSpecies.class);
        assertEquals("Si.pz-vbc.UPF", species.getPseudoName(0));
        // For each input mode, the ATOMIC_SPECIES card must be the very object held by the
        // geometry input, there must be two atoms, and calculation must hold the mode's own value,
        // read as the text after " = " in the value's string form.
        for (QEInputMode mode : QEInputMode.values()) {
            QEInput input = qeProject.getQEInput(mode);
            assertSame(species, input.getCard(QEAtomicSpecies.class), mode.name());
            assertEquals(2, input.numAtoms());
            assertEquals("'" + mode.getCalculation() + "'", input.getNamelist("CONTROL").getValue("calculation").toString().split(" = ")[1]);
        }

        // the atoms moved in the viewer are in every input; a changed setting comes back after save and reopen
        TestEnv.onFX(() -> project.getCell().listAtoms(true)[1].moveTo(1.3, 1.35, 1.35));
        // The second atom was moved to x = 1.3 in the viewer's cell, and the MD input's own cell
        // must show it too.
        assertEquals(1.3, qeProject.getQEInputMd().toCell().listAtoms(true)[1].getX(), 1.0e-8);
        // A setting is changed in the relaxation input alone; after reopening, it must come back
        // from the saved files.
        qeProject.getQEInputOptimiz().getNamelist("IONS").setValue(jalvazo.input.qe.namelist.QEValueBase.getInstance("upscale", 50.0));
        TestEnv.onFX(() -> {
            // Saving and hiding run on the FX thread, and both must report success before the
            // project is reopened from its directory.
            assertTrue(controller.saveFile());
            assertTrue(mainController.hideProject(project));
        });

        Project reopened = mainController.showFile(project.getDirectory());
        QEProject qeReopened = reopened.getQEProject();
        // Reopening builds a new QE project object, so the values checked below do not come from
        // the old object in memory.
        assertTrue(qeReopened != qeProject);
        assertEquals(50.0, qeReopened.getQEInputOptimiz().getNamelist("IONS").getValue("upscale").getRealValue());
        // The DOS input, which the test never edited, must come back with the same text.
        assertEquals(qeProject.getQEInputDos().toString(), qeReopened.getQEInputDos().toString());
        assertEquals(1.3, reopened.getCell().listAtoms(true)[1].getX(), 1.0e-8);
    }
}
