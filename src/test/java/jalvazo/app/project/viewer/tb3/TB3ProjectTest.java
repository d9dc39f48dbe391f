/*
 * Tests ThreeBodyTB projects through one main window created in setUp. siProject writes a two-atom
 * silicon xyz file into a fresh temp directory, opens it and switches it to ThreeBodyTB mode. The
 * helpers lookup, button, answerAlert, run and resultButtons all act on the FX thread through
 * TestEnv.onFX. The tests cover editing and uploading the input per mode, running every
 * TB3RunningType locally and updating the structure to the optimized one, and SCF over SSH (with
 * and without gzipped XML) and by Lambda. JuliaPath and Lambda are shared singletons: the gzip
 * flag and Lambda commands set here are reset afterwards.
 */
package jalvazo.app.project.viewer.tb3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.run.tb3.TB3FXRunDialog;
import jalvazo.com.lambda.Lambda;
import jalvazo.com.path.JuliaPath;
import jalvazo.com.ssh.SSHServerEditor;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobTest;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.project.tb3.TB3InputMode;
import jalvazo.run.RunningManager;
import jalvazo.run.lambda.LambdaRunner;
import jalvazo.run.tb3.type.TB3RunningType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TB3ProjectTest {

    /**
     * Unlike the NNP and SLHMC tests, this points at the stubs root, with julia and lambda as
     * subdirectories.
     */
    private static final File STUBS = new File("stubs").getAbsoluteFile();

    private static NLFXMainController main;

    @BeforeAll
    static void setUp() throws Exception {
        // FX must be started before the main window can be built.
        TestEnv.startFX();
        main = TestEnv.mainWindow(1000, 700);
        // Set once for all tests, so every local TB3 run uses the julia under STUBS.
        JuliaPath.getInstance().setPath(new File(STUBS, "julia").getPath());
    }

    // Si (2 atoms) opened and turned into a ThreeBodyTB project
    private static Project siProject(String name) throws Exception {
        // A new temp directory on each call lets the same name be used twice without file clashes.
        File xyz = new File(Files.createTempDirectory("tb3").toFile(), name + ".xyz");
        // The second atom's x of 1.3575 is the value the input test later edits through its
        // formatted text 1.3575000000.
        Files.writeString(xyz.toPath(), "2\nLattice=\"0 2.715 2.715 2.715 0 2.715 2.715 2.715 0\" Properties=species:S:1:pos:R:3\n"
                + "Si 0 0 0\nSi 1.3575 1.3575 1.3575\n");
        Project project = TestEnv.onFX(() -> main.showFile(xyz));
        TestEnv.onFX(() -> project.setMode(ProjectMode.ThreeBodyTB));
        return project;
    }

    /**
     * Filters lookupAll's matches by class and casts them; with "*" as selector this gathers every
     * matching node of the given type under the node.
     */
    private static <T extends Node> List<T> lookup(Node node, String selector, Class<T> clazz) {
        List<T> found = new ArrayList<>();
        node.lookupAll(selector).stream().filter(clazz::isInstance).map(clazz::cast).forEach(found::add);
        return found;
    }

    private static Button button(Node node, String text) {
        // Matches the button text exactly; get() throws if no such button exists.
        return lookup(node, ".button", Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }


    // presses the button of the answer on the alert of the header, if it is shown
    private static boolean answerAlert(String header, ButtonType buttonType) throws Exception {
        // Window.getWindows is copied first because firing a button can close its window and
        // change that list during the loop.
        return TestEnv.onFX(() -> {
            for (Window window : new ArrayList<>(Window.getWindows())) {
                Object root = window.getScene() == null ? null : window.getScene().getRoot();
                Node button = root instanceof DialogPane ? ((DialogPane) root).lookupButton(buttonType) : null;
                // Only a showing dialog whose header matches exactly is answered; returning false
                // lets waitFor try again until the alert appears.
                if (button instanceof Button && window.isShowing() && header.equals(((DialogPane) root).getHeaderText())) {
                    ((Button) button).fire();
                    return true;
                }
            }
            return false;
        });
    }

    // the run dialog of the project: job and host (and queue) chosen, then OK
    @SuppressWarnings("unchecked")
    private static Object run(Project project, TB3RunningType type, String host, String queue) throws Exception {
        // The job, host and queue combos are found by id; queue is null for localhost. show() does
        // not block, so OK is fired in the same call.
        return TestEnv.onFX(() -> {
            NLFXProjectController controller = main.getProjectController(project);
            TB3FXRunDialog dialog = new TB3FXRunDialog(project.getTB3Project(), new TB3ViewerActions(project, controller));
            DialogPane pane = dialog.getDialogPane();
            ((ComboBox<TB3RunningType>) pane.lookup("#jobCombo")).setValue(type);
            ((ComboBox<String>) pane.lookup("#hostCombo")).setValue(host);
            ((ComboBox<String>) pane.lookup("#queueCombo")).setValue(queue);
            dialog.show();
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return dialog.getResult();
        });
    }

    // the titles + subtitles of the result buttons shown
    private static List<String> resultButtons(NLFXProjectController controller) throws Exception {
        // The list is filled inside the FX call and read after onFX returns, and each entry is
        // title plus subtitle with no separator, so containsAll compares whole names.
        List<String> titles = new ArrayList<>();
        TestEnv.onFX(() -> {
            for (NLFXResultButton<?, ?> button : lookup(controller.getNode(), "*", NLFXResultButton.class)) {
                titles.add(button.getTitleText() + ((Label) button.getChildren().get(1)).getText());
            }
        });
        return titles;
    }

    @Test
    void inputFileShowsEachModeUploadsReloadsAndRefusesMalformed() throws Exception {
        Project project = siProject("si-input");
        NLFXProjectController controller = TestEnv.onFX(() -> main.getProjectController(project));
        TestEnv.onFX(() -> {
            // All of this runs in one FX call, so each fired button's handler has finished before
            // the next assertion.
            button(controller.getNode(), "Input File").fire();
            assertEquals(AppMode.INPUT_FILE, controller.getAppMode());
            TextArea area = (TextArea) controller.getNode().lookup(".text-area");
            @SuppressWarnings("unchecked")
            ComboBox<TB3InputMode> modeCombo = (ComboBox<TB3InputMode>) controller.getNode().lookup("#modeCombo");
            for (TB3InputMode mode : TB3InputMode.values()) {
                // Switching the mode replaces the text with that mode's input, whose calculation
                // value must match the mode.
                modeCombo.setValue(mode);
                assertTrue(area.getText().contains("calculation = '" + mode.getCalculation() + "'"), area.getText());
            }

            // uploaded: the setting changes in the optimization input, the atom moves in every input and in the atoms
            modeCombo.setValue(TB3InputMode.OPTIMIZ);
            String text = area.getText();
            // replaceFirst takes a regex, hence the escaped dot; only the first occurrence of the
            // second atom's coordinate becomes 1.4.
            area.setText(text.replace("nstep = 50", "nstep = 7").replaceFirst("1\\.3575000000", "1.4"));
            button(controller.getNode(), "Upload").fire();
            // nstep changes only in the optimization input, while the moved atom reaches both the
            // cell and the SCF input.
            assertEquals(7, project.getTB3Project().getTB3Input(TB3InputMode.OPTIMIZ).getNamelist("CONTROL").getValue("nstep").getIntegerValue());
            assertEquals(1.4, project.getCell().listAtoms(true)[1].getX(), 1.0e-6);
            assertTrue(project.getTB3Project().getTB3Input(TB3InputMode.SCF).toString().contains(" 1.4000000000 "));

            // malformed: refused, nothing changes; Reload shows the input again
            area.setText(text.replace("ATOMIC_POSITIONS", "ATOMIC_POSITIONS nowhere"));
            button(controller.getNode(), "Upload").fire();
            assertEquals(1.4, project.getCell().listAtoms(true)[1].getX(), 1.0e-6);
            button(controller.getNode(), "Reload").fire();
            // Reload shows nstep = 7, so the accepted upload was kept and the refused one was not.
            assertTrue(area.getText().contains("nstep = 7"));
        });
    }

    @Test
    void scfOptDosBandRunHereAndTheResultsShow() throws Exception {
        Project project = siProject("si-local");
        // Each running type starts only after the previous run has left RunningManager.
        for (TB3RunningType type : TB3RunningType.values()) {
            assertNotNull(run(project, type, "localhost", null));
            TestEnv.waitFor(() -> RunningManager.getInstance().getNode(project) == null);
        }

        TB3ProjectProperty property = project.getTB3Project().getProperty();
        // The SCF count covers every run of the loop, not only the SCF type.
        assertEquals(4, property.getStatus().getScfCount());
        assertEquals(1, property.getStatus().getOptCount());
        assertTrue(property.getScfData().isConverged());
        assertTrue(property.getOptList().isConverged() && property.getOptList().numGeometries() > 1);
        // a0 is the current lattice element and a1 the same element from the last optimized
        // geometry; they must differ by more than 1.0e-3 so the later update can be observed.
        double a0 = project.getCell().copyLattice()[0][1];
        double a1 = property.getOptList().getGeometry(property.getOptList().numGeometries() - 1).getCell()[0][1];
        assertTrue(Math.abs(a0 - a1) > 1.0e-3, a0 + " " + a1);

        NLFXProjectController controller = TestEnv.onFX(() -> main.getProjectController(project));
        TestEnv.onFX(() -> controller.showResult());
        TestEnv.waitFor(() -> {
            try {
                return resultButtons(controller).containsAll(List.of("Julia.scf", "Julia.opt", "Julia.dos", "Julia.band", "LOG.scf",
                        "LOG.opt", "SCF.etot", "SCF.ediff", "OPT.etot", "OPT.force", "OPT.stress", "OPT.a", "OPT.b", "OPT.c",
                        "OPT.angle", "Movie.opt", "Update.opt", "DOS", "BAND"));
            } catch (Exception e) {
                // Any exception while reading buttons counts as "not yet", and waitFor tries
                // again.
                return false;
            }
        });

        // the movie of the relaxation, then the structure updated to its last step
        TestEnv.onFX(() -> {
            List<NLFXResultButton<?, ?>> buttons = new ArrayList<>();
            lookup(controller.getNode(), "*", NLFXResultButton.class).forEach(buttons::add);
            buttons.stream().filter(b -> "Movie".equals(b.getTitleText())).findFirst().get().getOnMousePressed().handle(null);
            // Pressing Movie opens the result viewer; goBackAppMode returns to the buttons
            // collected above.
            assertEquals(AppMode.RESULT_VIEWER, controller.getAppMode());
            controller.goBackAppMode();
            NLFXResultButton<?, ?> update = buttons.stream().filter(b -> "Update".equals(b.getTitleText())).findFirst().get();
            // Deferred with Platform.runLater so this onFX call returns first; if the handler
            // waits on its confirmation alert, that happens outside this call, where answerAlert
            // can reach it.
            Platform.runLater(() -> update.getOnMousePressed().handle(null));
        });
        TestEnv.waitFor(() -> {
            try {
                return answerAlert("Update the structure to the optimized one?", ButtonType.OK);
            } catch (Exception e) {
                return false;
            }
        });
        // The structure changes only after the alert is confirmed, so the lattice is waited for
        // rather than read at once.
        TestEnv.waitFor(() -> Math.abs(project.getCell().copyLattice()[0][1] - a1) < 1.0e-6);
        // The update also reaches the SCF input's lattice.
        assertEquals(a1, project.getTB3Project().getTB3Input(TB3InputMode.SCF).getLattice()[0][1], 1.0e-6);
    }

    @Test
    void scfRunsOnAnSSHServerWithAndWithoutGzipAndThroughLambda() throws Exception {
        SSHJobTest.server("tb3-ssh");
        // The queue header puts the julia directory under STUBS first on the remote PATH.
        new SSHServerEditor("tb3-ssh").edit(data -> data.getQueue("default").setHead(
                "#!/bin/sh\nexport PATH=\"" + new File(STUBS, "julia").getPath() + ":$PATH\"\n"));
        for (boolean gzip : new boolean[] { false, true }) {
            // Each pass uses its own project name, so the two gzip settings write into separate
            // directories.
            JuliaPath.getInstance().setUsingTB3GzipXML(gzip);
            Project project = siProject("si-ssh-" + gzip);
            assertNotNull(run(project, TB3RunningType.SCF, "tb3-ssh", "default"));
            SSHJob<?> job = project.getSSHJob();
            assertEquals("SCF", job.getProperty("type"));
            NLFXProjectController controller = TestEnv.onFX(() -> main.getProjectController(project));
            TestEnv.onFX(() -> controller.showResult());
            // the explorer reads the logs while the job runs, and once more when it is done
            TB3ProjectProperty property = project.getTB3Project().getProperty();
            // Waits for the job to stop and for the converged SCF with a count of 1, since the
            // logs are read once more after the job ends.
            TestEnv.waitFor(() -> !job.isCalculating() && property.getScfData().isConverged() && property.getStatus().getScfCount() == 1);
            assertFalse(property.getStatus().isCalculatingScf());
            // With gzip the XML exists only as tb3.xml.gz; without it no .gz file is made.
            assertEquals(gzip, new File(project.getDirectory(), "tb3.xml.gz").isFile());
            assertFalse(gzip && new File(project.getDirectory(), "tb3.xml").isFile());
            TestEnv.waitFor(() -> {
                try {
                    return resultButtons(controller).containsAll(List.of("Julia.scf", "LOG.scf", "SCF.etot", "SCF.ediff"));
                } catch (Exception e) {
                    return false;
                }
            });
        }
        // The gzip flag is shared, so it is cleared before the Lambda part and for later tests.
        JuliaPath.getInstance().setUsingTB3GzipXML(false);

        Project project = siProject("si-lambda");
        // the Lambda host has julia (the stand-in) in its PATH
        File postJob = new File(Files.createTempDirectory("tb3").toFile(), "post-job");
        // A wrapper script prepends the julia directory to PATH, then execs lambda-post-job with
        // all its arguments unchanged.
        Files.writeString(postJob.toPath(), "#!/bin/sh\nPATH=\"" + new File(STUBS, "julia") + ":$PATH\" exec " + new File(STUBS,
                "lambda/lambda-post-job") + " \"$@\"\n");
        // It must be executable to be run as the post-job command.
        postJob.setExecutable(true);
        Lambda.getInstance().setPostJobCommand(postJob.getPath());
        Lambda.getInstance().setDownloadCommand(new File(STUBS, "lambda/lambda-download").getPath());
        Lambda.getInstance().setQueues("q1");
        try {
            assertNotNull(run(project, TB3RunningType.SCF, Lambda.HOSTNAME, "q1"));
            // The success alert may not be showing yet, so answering it is retried until it
            // appears.
            TestEnv.waitFor(() -> {
                try {
                    return answerAlert("Succeeded to post job by Lambda.", ButtonType.OK);
                } catch (Exception e) {
                    return false;
                }
            });
            // Both the finished runners and the SCF count of 1 are waited for, because the results
            // arrive after the job ends.
            TestEnv.waitFor(() -> LambdaRunner.getRunners().isEmpty() && project.getTB3Project().getProperty().getStatus().getScfCount() == 1);
            assertTrue(project.getTB3Project().getProperty().getScfData().isConverged());
        } finally {
            // Restores the shared Lambda singleton even when an assertion fails, so later tests
            // see no commands or queues.
            Lambda.getInstance().setPostJobCommand(null);
            Lambda.getInstance().setDownloadCommand(null);
            Lambda.getInstance().setQueues((String) null);
        }
    }
}
