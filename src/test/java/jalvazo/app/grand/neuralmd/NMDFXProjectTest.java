/*
 * Drives the NeuralMD grand project through its GUI as a user would. grand gets the shared main
 * controller from an opened NNP project, installs a Si pseudopotential and a two-atom SCF input,
 * creates the grand project from it and keeps its controller in shown for the AfterEach cleanup.
 * addSet, fire, method and generateFromTrajectory act on one set's TitledPane, looked up by ids.
 * Every action that opens a run dialog is preceded by runOnDialog, whose queued runnable picks the
 * host and confirms. Waits go through TestEnv.waitFor on flags of the projects.
 */
package jalvazo.app.grand.neuralmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.app.explorer.body.NLFXExplorerBody;
import jalvazo.app.grand.NLFXGrandProject;
import jalvazo.app.grand.neuralmd.NMDFXProject.NMDAppMode;
import jalvazo.app.grand.neuralmd.NMDFXProject.NMDFXProjectController;
import jalvazo.app.icon.NLFXIcon;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.nnp.NNPDataTest;
import jalvazo.app.project.viewer.run.nnp.NNPFXRunDialogTest;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.env.Environments;
import jalvazo.com.path.NMDPath;
import jalvazo.com.ssh.SSHServerEditor;
import jalvazo.com.ssh.job.SSHJobTest;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.grand.GrandProject;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;
import jalvazo.project.grand.neuralmd.RandomGeometryMethod;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.xyz.XYZGeometry;
import jalvazo.project.property.xyz.XYZMovieData;
import jalvazo.pseudo.qe.QEPseudoLibrary;
import jalvazo.run.RunningManager;
import jalvazo.run.nnp.type.NNPRunningType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// the NeuralMD workflow from a Si QE project: sets of random geometries, many QE SCF, NNP training and testing
public class NMDFXProjectTest {

    /**
     * set by each call to grand and used by the helpers and the cleanup.
     */
    private static NLFXMainController main;

    /**
     * the controller whose tab the cleanup lets go. The LAMMPS test replaces it after reopening,
     * so the cleanup acts on the tab that is then showing.
     */
    private static NMDFXProjectController shown;

    // the tabs of the grand project and of its projects are let go (the main window is shared with other tests)
    @AfterEach
    public void closeTabs() throws Exception {
        // projects inside the grand project's folder are recognised by their path starting with
        // the grand project's path, and only those are hidden.
        TestEnv.onFX(() -> {
            shown.detach();
            for (Project project : main.getShownProjects()) {
                if (project.getDirectory().getPath().startsWith(shown.getProject().getDirectory().getPath())) {
                    main.hideProject(project);
                }
            }
        });
    }

    private static NMDFXProjectController grand(String name) throws Exception {
        // the NNP project is opened only to reach the main controller. The suffix keeps its folder
        // apart from the grand project's.
        main = NNPDataTest.openNNP(name + "-nnp").getMainController();
        File pseudo = new File(Environments.getFilePaths().getPseudosPath(), "Si.pz-vbc.UPF");
        // the pseudopotential is decompressed from the system's Quantum ESPRESSO examples, so the
        // test needs that package installed.
        try (InputStream in = new GZIPInputStream(new FileInputStream("/usr/share/doc/quantum-espresso/examples/EPW/sic/pp/Si.pz-vbc.UPF.gz"))) {
            Files.write(pseudo.toPath(), in.readAllBytes());
        }
        // reloaded so the library lists the file just written before the input naming it is shown.
        QEPseudoLibrary.getInstance().reload();
        File input = new File(TestEnv.home(), name + ".in");
        // ibrav 2 is the fcc lattice in QE, with two Si atoms in crystal coordinates. The low
        // cutoffs and the 2x2x2 k-grid keep each SCF small.
        Files.writeString(input.toPath(), "&CONTROL\n  calculation = 'scf'\n/\n"
                + "&SYSTEM\n  ibrav = 2, celldm(1) = 10.2, nat = 2, ntyp = 1, ecutwfc = 12.0, ecutrho = 48.0\n/\n&ELECTRONS\n/\n"
                + "ATOMIC_SPECIES\n  Si 28.086 Si.pz-vbc.UPF\nATOMIC_POSITIONS crystal\n  Si 0.00 0.00 0.00\n  Si 0.25 0.25 0.25\n"
                + "K_POINTS automatic\n  2 2 2 0 0 0\n");
        return TestEnv.onFX(() -> {
            Project project = main.showFile(input);
            main.getProjectController(project).createGrandProject();
            // the grand project's tab is the one selected once createGrandProject returns, and its
            // user data holds the NLFXGrandProject wrapper.
            Tab tab = ((TabPane) main.getStage().getScene().lookup("#tabPane")).getSelectionModel().getSelectedItem();
            NMDFXProjectController controller = (NMDFXProjectController) ((NLFXGrandProject<?, ?>) tab.getUserData()).getController();
            // the editor button must leave the controller in dataset mode, where the set panes
            // live.
            controller.pushEditorButton();
            assertEquals(NMDAppMode.DATASET, controller.getAppMode());
            shown = controller;
            return controller;
        });
    }

    // the pane of the set: a new one is added by the button
    private static TitledPane addSet(NMDFXProjectController controller) throws Exception {
        TestEnv.onFX(() -> ((Button) controller.getEditorPane().lookup("#addButton")).fire());
        // without the pause, lookups inside the new pane's content can find nothing.
        Thread.sleep(500L); // the new pane is skinned
        return TestEnv.onFX(() -> {
            List<javafx.scene.Node> panes = ((javafx.scene.layout.VBox) controller.getEditorPane().lookup("#randomBox")).getChildren();
            // a new pane is taken as the last child of the box.
            return (TitledPane) panes.get(panes.size() - 1);
        });
    }

    private static void fire(TitledPane pane, String id) throws Exception {
        // the lookup starts at this pane's content, so ids repeated in other set panes do not
        // clash.
        TestEnv.onFX(() -> ((Button) pane.getContent().lookup(id)).fire());
    }

    // the run dialog, once it shows, runs on this machine
    private static void runHereOnDialog() {
        runOnDialog("localhost");
    }

    /**
     * queued before the action that opens the dialog, so it runs once the FX thread takes up its
     * queue again.
     */
    @SuppressWarnings("unchecked")
    private static void runOnDialog(String host) {
        Platform.runLater(() -> {
            Window window = Window.getWindows().stream().filter(shown -> shown.isShowing() && shown.getScene() != null
                    && shown.getScene().getRoot().lookup("#hostCombo") != null).findFirst().orElse(null);
            // no dialog yet: the runnable queues itself again and keeps retrying with no limit
            // until a showing window has a host combo.
            if (window == null) {
                runOnDialog(host);
            } else {
                // the host is set before OK is pressed, so the run goes to that host.
                DialogPane dialog = (DialogPane) window.getScene().getRoot();
                ((ComboBox<String>) dialog.lookup("#hostCombo")).setValue(host);
                ((Button) dialog.lookupButton(ButtonType.OK)).fire();
            }
        });
    }

    @Test
    public void randomGeometriesByShiftGoThroughManyQEToTheNNP() throws Exception {
        // the NeuralMD path points to stubs/neuralmd under the working directory.
        NMDPath.getInstance().setPath(new File("stubs/neuralmd").getAbsolutePath());
        NMDFXProjectController controller = grand("nmd");
        NMDProject nmd = controller.getProject();
        TitledPane pane = addSet(controller);
        TextField numField = (TextField) pane.getContent().lookup("#numGeomsField");
        TextField shiftField = (TextField) pane.getContent().lookup("#shiftLengthField");
        TestEnv.onFX(() -> {
            numField.setText("0");
            shiftField.setText("0");
            // zero for both the count and the length is marked by a red style on each field.
            assertTrue(numField.getStyle().contains("red") && shiftField.getStyle().contains("red"));
            numField.setText("4");
            shiftField.setText("0.1");
            // valid values clear the style entirely.
            assertTrue(numField.getStyle().isEmpty() && shiftField.getStyle().isEmpty());
            ((CheckBox) pane.getContent().lookup("#trainingCheck")).setSelected(true);
            ((CheckBox) pane.getContent().lookup("#testingCheck")).setSelected(true);
        });
        // a new set starts with the atomic shift method.
        NMDProjectRandomGeometry set = nmd.getSampleGeometry().getRandomGeometry(0);
        assertEquals(RandomGeometryMethod.ATOMIC_SHIFT, set.getMethod());
        fire(pane, "#generateButton");
        TestEnv.waitFor(() -> set.isGenerated());
        Project setProject = nmd.getProject(set.getProjectName());
        List<Cell> cells = setProject.getMQEProject().getGeometries();
        // one geometry per requested count of 4.
        assertEquals(4, cells.size());
        Atom[] sample = nmd.getSampleProject().getCell().listAtoms(true);
        for (Cell cell : cells) {
            for (int i = 0; i < sample.length; i++) {
                Atom atom = cell.listAtoms(true)[i];
                // nested hypot gives the 3D distance sqrt(dx²+dy²+dz²). For example dx = dy = dz =
                // 0.05 gives about 0.087, inside the bound. Each atom must move, by no more than
                // the 0.1 shift length.
                double d = Math.hypot(Math.hypot(atom.getX() - sample[i].getX(), atom.getY() - sample[i].getY()), atom.getZ() - sample[i].getZ());
                assertTrue(d > 0.0 && d <= 0.1, "shift " + d);
            }
        }

        // the many QE SCF here, from the tab the set opens, then back to the grand project
        runHereOnDialog();
        fire(pane, "#qeRunButton");
        // the posted flag is already true when fire returns, before any SCF ends.
        assertTrue(set.isPostedQEsCalculation());
        TestEnv.waitFor(() -> CalculationsStatus.manyqeHasCalculated(setProject));
        TestEnv.onFX(() -> main.showGrandProject(nmd));
        assertTrue(main.getCurrentGrandProject() == nmd);

        // the sample's tab: QE with its SCF input, no change of calculation; then back
        Project sampleProject = TestEnv.onFX(() -> controller.showSample());
        assertEquals(ProjectMode.QuantumESPRESSO, sampleProject.getMode());
        // the cast assumes every node with the button style class is a Button. The sample's tab
        // must offer no Change Calculation button.
        assertTrue(TestEnv.onFX(() -> main.getProjectController(sampleProject).getNode().lookupAll(".button").stream()
                .noneMatch(node -> "Change Calculation".equals(((Button) node).getText()))));
        TestEnv.onFX(() -> main.showGrandProject(nmd));

        // training then testing of the NNP on the results
        Project nnp = TestEnv.onFX(() -> controller.trainNNP());
        assertTrue(NNPDataTest.press(ButtonType.OK, "Please set details of Neural Network Potential." + System.lineSeparator()
                + "And run training job (see the menu at left-bottom)."));
        NNPProject nnpProject = nnp.getNNPProject();
        // lines with exactly two whitespace-separated fields are counted. There must be 4 of them,
        // matching the four geometries of the set.
        assertEquals(4, Files.readAllLines(new File(nnpProject.getDirectory(), nnpProject.getTrainFileName()).toPath())
                .stream().filter(line -> line.trim().split("\\s+").length == 2).count());
        // 5 epochs here are checked further on as 5 RMSE entries after training.
        nnpProject.getNNPInput().getNamelist().setValue(QEValueBase.getInstance("numEpoch", 5));
        NLFXProjectController nnpController = main.getProjectController(nnp);
        assertNotNull(NNPFXRunDialogTest.run(nnpController, NNPRunningType.Training, "localhost", null));
        // training is done once the manager holds no node for the NNP project.
        TestEnv.waitFor(() -> RunningManager.getInstance().getNode(nnp) == null);
        assertEquals(5, nnpProject.getProperty().getRmseEnergies().numRMSEs());
        runHereOnDialog();
        TestEnv.onFX(() -> controller.testNNP());
        // a finished test raises the test count to 1; the next wait lets its node leave the
        // manager.
        TestEnv.waitFor(() -> nnpProject.getProperty().getStatus().getTestCount() == 1);
        TestEnv.waitFor(() -> RunningManager.getInstance().getNode(nnp) == null);

        // a second set, brought up, brought down, deleted
        TitledPane pane2 = addSet(controller);
        String name2 = nmd.getSampleGeometry().getRandomGeometry(1).getProjectName();
        // item 1 of the second pane's menu moves it up: afterwards that set is at index 0.
        TestEnv.onFX(() -> pane2.getContextMenu().getItems().get(1).fire());
        assertEquals(name2, nmd.getSampleGeometry().getRandomGeometry(0).getProjectName());
        TestEnv.onFX(() -> {
            TitledPane first = (TitledPane) ((javafx.scene.layout.VBox) controller.getEditorPane().lookup("#randomBox")).getChildren().get(0);
            assertTrue(first.getText().endsWith("#1"));
            // item 2 of the first pane's menu moves it down again, so name2 returns to index 1.
            first.getContextMenu().getItems().get(2).fire();
        });
        assertEquals(name2, nmd.getSampleGeometry().getRandomGeometry(1).getProjectName());
        // removing the pane at index 1 leaves the single set from the start.
        fire(TestEnv.onFX(() -> (TitledPane) ((javafx.scene.layout.VBox) controller.getEditorPane().lookup("#randomBox")).getChildren().get(1)), "#removeButton");
        assertEquals(1, nmd.getSampleGeometry().numRandomGeometries());

        // saved, and reopened from its folder
        TestEnv.onFX(() -> controller.saveFile(false));
        // read back from disk, so the checks below see only what was saved.
        NMDProject reopened = NMDProject.readProject(nmd.getDirectory());
        NMDProjectRandomGeometry set2 = reopened.getSampleGeometry().getRandomGeometry(0);
        assertEquals(set.getProjectName(), set2.getProjectName());
        assertTrue(set2.isGenerated() && set2.isUsedToTrain() && set2.isUsedToTest() && set2.isPostedQEsCalculation());
        assertEquals(0.1, set2.getShiftingLength(), 1.0e-12);
        assertEquals(4, reopened.getProject(set2.getProjectName()).getMQEProject().numGeometries());

        // a set sampled from the Metropolis walk with the trained NNP
        TitledPane mcPane = addSet(controller);
        // a Metropolis set gets the trained NNP as data.nnp in its project folder.
        Project mcProject = method(nmd, mcPane, RandomGeometryMethod.METROPOLIS, "#mcCalcButton");
        assertTrue(new File(mcProject.getDirectory(), "data.nnp").isFile());
        runHereOnDialog();
        TestEnv.onFX(() -> main.getProjectController(mcProject).runCalculation());
        TestEnv.waitFor(() -> CalculationsStatus.metropolisHasCalculated(mcProject));
        // replica1.xyz is read from the nnm.movie folder the Metropolis run writes.
        generateFromTrajectory(nmd, mcPane, mcProject, new File(mcProject.getDirectory(), "nnm.movie/replica1.xyz"));

        // SLHMC of a set, its QE SCF input from the sample
        TitledPane hmcPane = addSet(controller);
        Project hmcProject = method(nmd, hmcPane, RandomGeometryMethod.SLHMC, "#slhmcCalcButton");
        TestEnv.onFX(() -> {
            // 10 epochs and 2 steps for each stage keep the SLHMC run short.
            hmcProject.getNNPProject().getNNPInput().getNamelist().setValue(QEValueBase.getInstance("numEpoch", 10));
            for (String[] value : new String[][] { { "fpmdSteps", "2" }, { "dftSteps", "2" }, { "trainSteps", "2" }, { "mdSteps", "2" } }) {
                hmcProject.getHMCProject().getInput().getNamelist().setValue(QEValueBase.getInstance(value[0], value[1]));
            }
            main.showGrandProject(nmd);
        });
        Button runButton = (Button) hmcPane.getContent().lookup("#slhmcRunButton");
        // the run button is disabled until the set's SLHMC project is ready.
        TestEnv.waitFor(() -> !runButton.isDisable());
        runHereOnDialog();
        fire(hmcPane, "#slhmcRunButton");
        TestEnv.waitFor(() -> CalculationsStatus.slhmcHasCalculated(hmcProject));
        // index 2 is the third set: shift, then Metropolis, then SLHMC.
        assertTrue(nmd.getSampleGeometry().getRandomGeometry(2).isPostedSlhmcCalculation());
    }

    // a set's many QE posted to an SSH server counts as calculating: the set is marked posted, and its results come
    @Test
    public void aSetsManyQEOnAnSSHServerIsPosted() throws Exception {
        SSHJobTest.server("nmd-ssh");
        // the queue head lets OpenMPI run as root on the test server.
        new SSHServerEditor("nmd-ssh").edit(data -> data.getQueue("default").setHead(
                "#!/bin/sh\nexport OMPI_ALLOW_RUN_AS_ROOT=1 OMPI_ALLOW_RUN_AS_ROOT_CONFIRM=1\n"));
        // grand also stores the controller in shown, so shown is used for addSet.
        NMDProject nmd = grand("nmd-ssh").getProject();
        TitledPane pane = addSet(shown);
        TestEnv.onFX(() -> {
            ((TextField) pane.getContent().lookup("#numGeomsField")).setText("2");
            ((TextField) pane.getContent().lookup("#shiftLengthField")).setText("0.1");
        });
        NMDProjectRandomGeometry set = nmd.getSampleGeometry().getRandomGeometry(0);
        fire(pane, "#generateButton");
        TestEnv.waitFor(() -> set.isGenerated());
        runOnDialog("nmd-ssh");
        fire(pane, "#qeRunButton");
        assertTrue(set.isPostedQEsCalculation());
        TestEnv.waitFor(() -> CalculationsStatus.manyqeHasCalculated(nmd.getProject(set.getProjectName())));
    }

    // the set's method is chosen, and its button opens the set's project in the tab of that calculation
    private static Project method(NMDProject nmd, TitledPane pane, RandomGeometryMethod method, String button) throws Exception {
        // 3 geometries and training use are set before the method, so the set takes all of them
        // when its button fires.
        TestEnv.onFX(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<RandomGeometryMethod> methodCombo = (ComboBox<RandomGeometryMethod>) pane.getContent().lookup("#methodCombo");
            ((TextField) pane.getContent().lookup("#numGeomsField")).setText("3");
            methodCombo.setValue(method);
            ((CheckBox) pane.getContent().lookup("#trainingCheck")).setSelected(true);
        });
        fire(pane, button);
        // the newest set is the last one, at index count minus 1.
        NMDProjectRandomGeometry set = nmd.getSampleGeometry().getRandomGeometry(nmd.getSampleGeometry().numRandomGeometries() - 1);
        assertEquals(method, set.getMethod());
        Project project = nmd.getProject(set.getProjectName());
        // a controller for the set's project shows that its tab was opened.
        assertNotNull(main.getProjectController(project));
        return project;
    }

    // three geometries sampled evenly from the trajectory's frames
    private static void generateFromTrajectory(NMDProject nmd, TitledPane pane, Project project, File trajectory) throws Exception {
        TestEnv.onFX(() -> main.showGrandProject(nmd));
        fire(pane, "#generateButton");
        NMDProjectRandomGeometry set = nmd.getSampleGeometry().getRandomGeometry(nmd.getSampleGeometry().numRandomGeometries() - 1);
        TestEnv.waitFor(() -> set.isGenerated());
        List<Cell> cells = project.getMQEProject().getGeometries();
        assertEquals(3, cells.size());
        XYZGeometry[] frames = new XYZMovieData(Files.newBufferedReader(trajectory.toPath())).getGeometries();
        for (int i = 0; i < 3; i++) {
            double[] expected = frames[i * frames.length / 3].getCoordinates();
            Atom atom = cells.get(i).listAtoms(true)[1];
            assertEquals("Si", atom.getName());
            assertEquals(expected[3], atom.getX(), 1.0e-6);
            assertEquals(expected[5], atom.getZ(), 1.0e-6);
        }
    }

    @Test
    public void aSetIsSampledFromLammpsMD() throws Exception {
        NMDFXProjectController controller = grand("nmd-md");
        NMDProject nmd = controller.getProject();
        TitledPane pane = addSet(controller);
        Project project = method(nmd, pane, RandomGeometryMethod.MD_TRAJECTORY, "#mdCalcButton");
        // the Stillinger-Weber Si potential is copied from the system's LAMMPS package into the
        // project folder, where the input names it.
        Files.copy(new File("/usr/share/lammps/potentials/Si.sw").toPath(), new File(project.getDirectory(), "Si.sw").toPath());
        // the Lennard-Jones style and coefficients give way to the Si.sw potential. The run
        // becomes 50 steps with an xyz dump every 10 steps to md.xyz, the file the sampling reads.
        TestEnv.onFX(() -> project.getLMProject().getInput().updateInputData(project.getLMProject().getInput().toString()
                .replace("lj/cut 8.0", "sw").replace("* * 0.0104 3.40", "* * Si.sw Si")
                .replaceAll("run +200", "dump 1 all xyz 10 md.xyz\nrun 50")));
        runHereOnDialog();
        TestEnv.onFX(() -> main.getProjectController(project).runCalculation());
        TestEnv.waitFor(() -> CalculationsStatus.lammpsHasCalculated(project));
        generateFromTrajectory(nmd, pane, project, new File(project.getDirectory(), "md.xyz"));
        // gatherData finds nothing yet because no SCF has run on the set's geometries.
        assertEquals(0, nmd.gatherData(false)); // the set's geometries have no QE SCF yet

        // saved, its tab closed, and reopened in its tab by a double-click on its folder in the explorer
        NMDProject reopened = TestEnv.onFX(() -> {
            controller.saveFile(false);
            TabPane tabs = (TabPane) main.getStage().getScene().lookup(".tab-pane");
            // the grand project's tab is found by its property keyed by GrandProject.class.
            Tab tab = tabs.getTabs().stream().filter(t -> t.getProperties().get(GrandProject.class) == nmd).findFirst().get();
            tabs.getTabs().remove(tab);
            // the tab is removed from the list and the close event is fired on it by hand, so
            // handlers for a closed tab run as after a user close.
            Event.fireEvent(tab, new Event(Tab.CLOSED_EVENT));
            // openIcon is private and is reached by reflection, to open the folder as the explorer
            // would.
            Method open = NLFXExplorerBody.class.getDeclaredMethod("openIcon", NLFXIcon.class);
            open.setAccessible(true);
            open.invoke(new NLFXExplorerBody(main), new NLFXIcon(nmd.getDirectory()));
            // shown now refers to the reopened tab's controller, so the cleanup detaches it.
            shown = (NMDFXProjectController) ((NLFXGrandProject<?, ?>) tabs.getSelectionModel().getSelectedItem().getUserData()).getController();
            return (NMDProject) main.getCurrentGrandProject();
        });
        assertEquals(nmd.getDirectory(), reopened.getDirectory());
        assertEquals(RandomGeometryMethod.MD_TRAJECTORY, reopened.getSampleGeometry().getRandomGeometry(0).getMethod());
        assertTrue(reopened.getSampleGeometry().getRandomGeometry(0).isGenerated());
    }
}
