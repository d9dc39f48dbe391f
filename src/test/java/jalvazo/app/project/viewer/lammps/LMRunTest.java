/*
 * Drives LAMMPS runs of a small argon crystal through the JavaFX UI and checks what comes back:
 * local runs with and without the pre-run editor, a run over SSH, a run on Lambda, and runs that
 * fail. Each test opens an xyz file from a fresh temp directory, switches the project to LAMMPS
 * and shortens the run through the input file view. It then starts the calculation and inspects
 * the result explorer, graphs, movie, log and thermo table. Dialogs are answered by background
 * threads that must be started before the call that shows them. The tests share one main window
 * and reset the LMPath and Lambda settings they change in finally blocks.
 */
package jalvazo.app.project.viewer.lammps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.lammps.graph.energy.LMFXEnthalpyButton;
import jalvazo.app.project.viewer.result.lammps.graph.energy.LMFXKinEngButton;
import jalvazo.app.project.viewer.result.lammps.graph.energy.LMFXPotEngButton;
import jalvazo.app.project.viewer.result.lammps.movie.LMFXMovieButton;
import jalvazo.com.lambda.Lambda;
import jalvazo.com.path.LMPath;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServerEditor;
import jalvazo.com.ssh.job.SSHJobTest;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.property.lammps.LMProjectThermoList;
import jalvazo.run.RunningManager;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LMRunTest {

    // fcc argon, 2x2x2 cells (32 atoms)
    private static final String ARGON;

    static {
        // The box is cubic, with an edge of 10.52, two cells of 5.26; the first line, 32, must
        // equal the 8 cells times 4 basis atoms written below.
        StringBuilder xyz = new StringBuilder("32\nLattice=\"10.52 0 0 0 10.52 0 0 0 10.52\"\n");
        // The four fcc basis positions, in fractions of one cell edge.
        double[][] basis = { { 0, 0, 0 }, { 0.5, 0.5, 0 }, { 0.5, 0, 0.5 }, { 0, 0.5, 0.5 } };
        // Bits 0, 1 and 2 of i give the x, y and z cell offsets, so 0..7 covers the 2x2x2 cells
        // once each; for example, i = 5 (binary 101) puts basis (0.5, 0.5, 0) at 5.26 * (1.5, 0.5,
        // 1) = (7.89, 2.63, 5.26).
        for (int i = 0; i < 8; i++) {
            for (double[] b : basis) {
                xyz.append("Ar ").append(5.26 * ((i & 1) + b[0])).append(' ').append(5.26 * ((i >> 1 & 1) + b[1])).append(' ')
                        .append(5.26 * ((i >> 2 & 1) + b[2])).append('\n');
            }
        }
        ARGON = xyz.toString();
    }

    /**
     * Set once in setUp and shared by all tests, so their projects open in the same window.
     */
    private static NLFXMainController mainController;

    @BeforeAll
    static void setUp() throws Exception {
        TestEnv.startFX();
        mainController = TestEnv.mainWindow(1100, 750);
    }

    // a project of argon switched to LAMMPS, its run shortened to 60 steps through the input file view
    private static NLFXProjectController openArgon(String name) throws Exception {
        // A new temp directory per call keeps the files of one test's project apart from
        // another's.
        File file = new File(Files.createTempDirectory("ar").toFile(), name + ".xyz");
        Files.writeString(file.toPath(), ARGON);
        Project project = mainController.showFile(file);
        return TestEnv.onFX(() -> {
            NLFXProjectController controller = mainController.getProjectController(project);
            project.setMode(ProjectMode.LAMMPS);
            controller.showInputFile();
            TextArea area = find(controller.getNode(), TextArea.class).get(0);
            // The replace below needs this generated input, with its exact spacing; otherwise it
            // would do nothing and the run would keep 200 steps.
            assertTrue(area.getText().contains("pair_style      lj/cut 8.0"), area.getText());
            // Writing a frame every 20 steps over 60 steps gives frames at 0, 20, 40 and 60, the 4
            // movie frames; with the default thermo of 10 the log gets 7 rows, steps 0 to 60.
            area.setText(area.getText().replace("run             200", "dump 1 all xyz 20 lammps.xyz\nrun             60"));
            button(controller.getNode(), "Upload").fire();
            controller.showAtomsViewer();
            return controller;
        });
    }

    /**
     * Pre-order walk that includes the node itself, so get(0) is the first match from the top. A
     * ScrollPane is entered only through its content, not through its skin children, so no node is
     * counted twice.
     */
    private static <T> List<T> find(Node node, Class<T> clazz) {
        List<T> found = new ArrayList<>();
        if (clazz.isInstance(node)) {
            found.add(clazz.cast(node));
        }
        if (node instanceof ScrollPane) {
            found.addAll(find(((ScrollPane) node).getContent(), clazz));
        } else if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                found.addAll(find(child, clazz));
            }
        }
        return found;
    }

    private static Button button(Node node, String text) {
        // Throws NoSuchElementException when no button has that text; when several do, the first
        // in walk order is used.
        return find(node, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    // acts on the next dialog shown that matches (waiting for it in another thread)
    private static void answer(Predicate<DialogPane> match, Consumer<DialogPane> action) {
        // Polls every 100 ms up to 300 times, about 30 s, and then gives up silently; the thread
        // is a daemon so it never keeps the JVM alive.
        Thread thread = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                // One-element array so the FX lambda can set the flag that this thread then reads.
                boolean[] done = { false };
                try {
                    TestEnv.onFX(() -> {
                        // Walks a copy of the window list so a change to the list cannot break the
                        // loop.
                        for (Window window : new ArrayList<>(Window.getWindows())) {
                            Object root = window.isShowing() && window.getScene() != null ? window.getScene().getRoot() : null;
                            // The done check lets only the first matching dialog of a pass be
                            // acted on.
                            if (!done[0] && root instanceof DialogPane && match.test((DialogPane) root)) {
                                done[0] = true;
                                // The action is queued rather than run inside onFX, so this poll
                                // is not held by whatever the action sets off, such as closing the
                                // dialog or showing the next one.
                                Platform.runLater(() -> action.accept((DialogPane) root));
                            }
                        }
                    });
                    if (done[0]) {
                        return;
                    }
                    Thread.sleep(100);
                } catch (Exception e) {
                    // An interrupt or any failure of the FX call ends the wait without acting.
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    // runs through the run dialog on the host, with the pre-run editor answered by the action when given
    @SuppressWarnings("unchecked")
    private static void run(NLFXProjectController controller, String host, Consumer<DialogPane> editorAction) throws Exception {
        // Both answers are set up before runCalculation, since the dialogs appear while that call
        // runs; the first dialog gets its host picked from #hostCombo and is confirmed.
        answer(pane -> String.valueOf(pane.getHeaderText()).startsWith("Run the calculation"), pane -> {
            ((ComboBox<String>) pane.lookup("#hostCombo")).setValue(host);
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
        // With a null action no pre-run editor dialog is expected, so none is waited for.
        if (editorAction != null) {
            answer(pane -> String.valueOf(pane.getHeaderText()).startsWith("Edit input files of LAMMPS"), editorAction);
        }
        // runCalculation goes on the FX thread; the dialogs it shows are answered by the threads
        // started above.
        TestEnv.onFX(() -> controller.runCalculation());
    }

    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        waitFor(what, condition, () -> "");
    }

    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition, java.util.function.Supplier<String> state) throws Exception {
        // Checks every 100 ms up to 600 times, about 60 s; a condition that is already true
        // returns before any sleep.
        for (int i = 0; i < 600; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        // The state text is built only on timeout, so its file reads cost nothing while polling.
        throw new AssertionError("timeout: " + what + " " + state.get());
    }

    // the result explorer is shown; returns the titles of its buttons once the graphs are there
    private static List<String> showResult(NLFXProjectController controller) throws Exception {
        TestEnv.onFX(() -> controller.showResult());
        List<String> titles = new ArrayList<>();
        // The titles are refilled on each poll, so the list returned is from the last pass; the
        // "Tot" button is taken as the sign that the graphs are there.
        waitFor("graph buttons", () -> TestEnv.onFX(() -> {
            titles.clear();
            for (NLFXResultButton<?, ?> button : find(controller.getNode(), NLFXResultButton.class)) {
                titles.add(button.getTitleText());
            }
            return titles.contains("Tot");
        }), () -> titles + " in " + java.util.Arrays.toString(controller.getProject().getDirectory().list()) + read(controller, "lammps.err") + read(controller, "nanolabo.sh"));
        return titles;
    }

    /**
     * Gives the exception text instead of throwing, so it can go straight into a failure message.
     */
    private static String read(NLFXProjectController controller, String name) {
        try {
            return Files.readString(new File(controller.getProject().getDirectory(), name).toPath());
        } catch (Exception e) {
            return e.toString();
        }
    }

    private static NLFXResultButton<?, ?> resultButton(NLFXProjectController controller, String title) {
        return find(controller.getNode(), NLFXResultButton.class).stream().filter(b -> title.equals(b.getTitleText())).findFirst().get();
    }

    @Test
    void localRunWithEditorShowsLogsAndGraphsWhoseSettingsAreKept() throws Exception {
        NLFXProjectController controller = openArgon("local");
        LMProject project = controller.getProject().getLMProject();
        File directory = project.getDirectory();
        // Turns on the pre-run editor dialog for the two runs below; the finally block turns it
        // off so the later runs go without it.
        LMPath.getInstance().setUsingFreeEditor(true);
        try {
            // Close in the pre-run editor cancels the run
            run(controller, "localhost", pane -> ((Button) pane.lookupButton(ButtonType.CLOSE)).fire());
            // A fixed wait, after which a cancelled run must show no running node and no log.
            Thread.sleep(500);
            assertNull(RunningManager.getInstance().getNode(controller.getProject()));
            assertFalse(new File(directory, "lammps.log").exists());

            // the editor shows the input and data files; its edit is what runs
            run(controller, "localhost", pane -> {
                TextArea inputArea = (TextArea) pane.lookup("#inputArea");
                assertTrue(((TextArea) pane.lookup("#dataArea")).getText().contains("32 atoms"));
                // With thermo 5 over 60 steps the rows are at 0, 5, ..., 60, which is 13, the
                // count checked on the thermo list and on the chart below.
                inputArea.setText(inputArea.getText().replace("thermo          10", "thermo          5"));
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
            });
        } finally {
            LMPath.getInstance().setUsingFreeEditor(false);
        }

        // Both are needed: the running node goes away and the log holds its closing line.
        waitFor("lmp to end", () -> RunningManager.getInstance().getNode(controller.getProject()) == null
                && Files.readString(new File(directory, "lammps.log").toPath()).contains("Total wall time"));
        assertEquals(13, project.getProperty().getThermoList().numThermos());

        List<String> titles = showResult(controller);
        assertEquals(List.of("IN", "LOG", "Pot", "Kin", "Tot", "Enthalpy", "Movie"), titles);

        // the potential energy graph, in eV for units metal; a changed title is kept in .nanolabo.graph.poteng
        TestEnv.onFX(() -> {
            // The press handler is called directly with a null event, in place of a real mouse
            // press.
            resultButton(controller, "Pot").getOnMousePressed().handle(null);
            assertEquals(AppMode.RESULT_VIEWER, controller.getAppMode());
            XYChart<?, ?> chart = find(controller.getNode(), XYChart.class).get(0);
            assertEquals(13, chart.getData().get(0).getData().size());
            // In units metal the energy label ends in " eV".
            assertTrue(find(controller.getNode(), Label.class).stream().anyMatch(l -> String.valueOf(l.getText()).endsWith(" eV")));
            TextField title = find(controller.getNode(), TextField.class).get(0);
            assertEquals("Potential energy", title.getText());
            title.setText("Argon PE");
            button(controller.getNode(), "Apply").fire();
            assertEquals("Argon PE", chart.getTitle());
            button(controller.getNode(), "Back to Results").fire();
            assertEquals(AppMode.RESULT_EXPLORER, controller.getAppMode());
        });
        // Apply must have written the new title to the settings file.
        assertTrue(Files.readString(new File(directory, ".nanolabo.graph.poteng").toPath()).contains("Argon PE"));
        // The explorer is shown again and the Pot graph reopened, so the kept title must come back
        // from the settings file.
        TestEnv.onFX(() -> {
            controller.showResult();
        });
        showResult(controller);
        TestEnv.onFX(() -> {
            resultButton(controller, "Pot").getOnMousePressed().handle(null);
            assertEquals("Argon PE", find(controller.getNode(), XYChart.class).get(0).getTitle());
            // the movie of the dump: 4 frames of argon; the log button shows the text of the log
            button(controller.getNode(), "Back to Results").fire();
            resultButton(controller, "Movie").getOnMousePressed().handle(null);
            // ">|" jumps to the last frame; a disabled ">" then shows no frame follows.
            button(controller.getNode(), ">|").fire();
            assertTrue(find(controller.getNode(), Label.class).stream().anyMatch(l -> "32 atoms".equals(l.getText())));
            assertTrue(button(controller.getNode(), ">").isDisabled());
            button(controller.getNode(), "Back to Results").fire();
            resultButton(controller, "LOG").getOnMousePressed().handle(null);
            assertTrue(find(controller.getNode(), TextArea.class).stream().anyMatch(a -> a.getText().contains("Total wall time")));
            // Back to the atoms viewer, the view the next run starts from.
            controller.showAtomsViewer();
        });

        // a failed run (no lmp) leaves no movie of the last run's trajectory
        boolean[] failed = { false };
        // Set up before the run so the ERROR dialog is confirmed and recorded once it shows.
        answer(pane -> String.valueOf(pane.getHeaderText()).startsWith("ERROR"), pane -> {
            failed[0] = true;
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
        // Points lmp at a file that does not exist in the project directory, so the run fails;
        // reset to null in finally.
        LMPath.getInstance().setPath(new File(directory, "no-lmp").getPath());
        try {
            run(controller, "localhost", null);
            waitFor("lmp to fail", () -> failed[0]);
        } finally {
            LMPath.getInstance().setPath(null);
        }
        // A null wrapper means no Movie button is offered.
        assertNull(LMFXMovieButton.getWrapper(controller, project));
    }

    @Test
    void sshAndLambdaRunsComeBackAndShow() throws Exception {
        SSHJobTest.server("lmserver");
        // mpirun of the job script runs as root here
        new SSHServerEditor("lmserver").edit(data -> data.getQueue(SSHData.DEFAULT_QUEUE).setHead(data.getJobScriptHead(SSHData.DEFAULT_QUEUE)
                + "export OMPI_ALLOW_RUN_AS_ROOT=1\nexport OMPI_ALLOW_RUN_AS_ROOT_CONFIRM=1\n"));
        NLFXProjectController controller = openArgon("remote");
        LMProject project = controller.getProject().getLMProject();
        run(controller, "lmserver", null);
        // Right after the SSH run starts the project holds a job.
        assertNotNull(controller.getProject().getSSHJob());
        List<String> titles = showResult(controller);
        assertTrue(titles.containsAll(List.of("IN", "LOG", "Pot", "Tot")), titles.toString());
        // the explorer closes the job when it is done; the results are here then
        waitFor("the job to be closed", () -> controller.getProject().getSSHJob() == null);
        assertTrue(Files.readString(new File(project.getDirectory(), "lammps.log").toPath()).contains("Total wall time"));
        assertTrue(project.getProperty().getThermoList().isDone());
        TestEnv.onFX(() -> controller.showAtomsViewer());

        // The stub commands are looked up under stubs/lambda, resolved against the working
        // directory.
        File stubs = new File("stubs/lambda").getAbsoluteFile();
        Lambda.getInstance().setPostJobCommand(new File(stubs, "lambda-post-job").getPath());
        Lambda.getInstance().setDownloadCommand(new File(stubs, "lambda-download").getPath());
        Lambda.getInstance().setQueues("default");
        try {
            // The old log is deleted, so the checks below only pass with a log fetched by the
            // Lambda run.
            Files.delete(new File(project.getDirectory(), "lammps.log").toPath());
            File status = new File(project.getDirectory(), ".lammps.status"); // the second calculation is counted
            run(controller, Lambda.HOSTNAME, null);
            // Confirms the dialog whose header names Lambda, shown after the run dialog.
            answer(pane -> String.valueOf(pane.getHeaderText()).contains("Lambda"), pane -> ((Button) pane.lookupButton(ButtonType.OK)).fire());
            // The status file counts calculations; 2 means the Lambda run has finished after the
            // SSH one.
            waitFor("Lambda results", () -> Files.readString(status.toPath()).contains("\"calcCount\": 2"));
            assertTrue(project.getProperty().getThermoList().isDone());
            // This project keeps thermo 10, so 60 steps give 7 rows, 0 to 60.
            assertEquals(7, project.getProperty().getThermoList().numThermos());
            assertTrue(showResult(controller).contains("Enthalpy"));
            TestEnv.onFX(() -> controller.showAtomsViewer());
        } finally {
            Lambda.getInstance().setPostJobCommand(null);
        }

        // a rerun whose script stops before its end is not taken as done by the .normallyDone of the first run
        new SSHServerEditor("lmserver").edit(data -> data.getQueue(SSHData.DEFAULT_QUEUE).setTail("exit 3\n"));
        boolean[] alerted = { false };
        // Registered before the run; the alert must appear even though the first run left its done
        // marker.
        answer(pane -> String.valueOf(pane.getHeaderText()).contains("has NOT been done normally"), pane -> {
            alerted[0] = true;
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
        run(controller, "lmserver", null);
        // Showing the explorer is what checks the finished job and so raises the alert.
        TestEnv.onFX(() -> controller.showResult());
        waitFor("the alert of the failed job", () -> alerted[0]);
    }

    @Test
    void energyButtonsAreHiddenWhenTheLogHasNoSuchValuesAndUnitsAreRead() throws Exception {
        NLFXProjectController controller = openArgon("hidden");
        LMProject project = controller.getProject().getLMProject();
        LMProjectThermoList thermoList = project.getProperty().getThermoList();
        // a minimization in units real: no kinetic energy, enthalpy not printed, the run not ended yet
        thermoList.readLog(new StringReader("units real\nStep PotEng KinEng TotEng\n0 -1.5 0 -1.5\n10 -1.7 0 -1.7\n"
                + "20 -1.8 0 -1.8\nLoop time of 0.1\n"));
        assertEquals(3, thermoList.numThermos());
        assertFalse(thermoList.isDone());
        assertTrue(project.getProperty().isRealUnits());
        assertNotNull(LMFXPotEngButton.getWrapper(controller, project));
        // All-zero kinetic energy and a missing Enthalpy column each give a null wrapper, so those
        // buttons are hidden.
        assertNull(LMFXKinEngButton.getWrapper(controller, project));
        assertNull(LMFXEnthalpyButton.getWrapper(controller, project));
        TestEnv.onFX(() -> {
            LMFXPotEngButton.getWrapper(controller, project).createButton().getOnMousePressed().handle(null);
            Pane pane = find(controller.getNode(), Pane.class).get(0);
            // In units real the energy label ends in "(kcal/mol)".
            assertTrue(find(pane, Label.class).stream().anyMatch(l -> String.valueOf(l.getText()).endsWith("(kcal/mol)")));
            controller.showAtomsViewer();
        });

        // an MD in metal units with enthalpy: all shown; an error row ends the table
        thermoList.readLog(new StringReader("units metal\nStep PotEng KinEng TotEng Enthalpy\n0 -2 0.1 -1.9 -1.8\n"
                + "5 -2.1 0.2 -1.9 -1.7\nERROR: lost atoms\n7 1 1 1 1\nTotal wall time: 0:00:01\n"));
        // 2 and not 5: the second readLog replaced the three rows from the first log.
        assertEquals(2, thermoList.numThermos());
        assertTrue(thermoList.isDone());
        assertFalse(project.getProperty().isRealUnits());
        assertNotNull(LMFXKinEngButton.getWrapper(controller, project));
        assertNotNull(LMFXEnthalpyButton.getWrapper(controller, project));
    }
}
