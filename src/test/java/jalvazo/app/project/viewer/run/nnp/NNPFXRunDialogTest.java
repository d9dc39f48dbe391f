/*
 * Tests NNP training and testing driven end to end through the run dialog. project() prepares a
 * project with training and test data and fixed namelist values, and run() fills the dialog's
 * combos and fires OK on the FX thread. buttons() and names() walk the scene to find result
 * buttons, so the tests can wait for results to appear and then inspect them. The local test runs
 * each running type in turn and waits for RunningManager to release the project before starting
 * the next. The remote test points shared singletons (the SSH queue header, Lambda commands and an
 * environment property) at the executables under stubs/neuralmd, and resets the Lambda ones in
 * finally.
 */
package jalvazo.app.project.viewer.run.nnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.nnp.NNPDataTest;
import jalvazo.app.project.viewer.nnp.NNPViewerActions;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.nnp.forcefield.NNPFXForceFieldButton;
import jalvazo.com.env.Environments;
import jalvazo.com.lambda.Lambda;
import jalvazo.com.path.NMDPath;
import jalvazo.com.ssh.SSHServerEditor;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobTest;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.run.RunningManager;
import jalvazo.run.lambda.LambdaRunner;
import jalvazo.run.nnp.type.NNPRunningType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

// NNP training then testing with the sannp stand-in: on this machine (with the results shown), on an SSH server, by Lambda
public class NNPFXRunDialogTest {

    /**
     * Made absolute because it is handed to NMDPath, written into a shell PATH export and put into
     * a command property, none of which are resolved against this test's working directory.
     */
    private static final File STUBS = new File("stubs/neuralmd").getAbsoluteFile();

    /**
     * Opens a fresh NNP project and sets numEpoch to 15 and numClassical to 6, which are the
     * counts assertTrained later checks (15 RMSE rows, classical total 6).
     */
    public static NLFXProjectController project(String name) throws Exception {
        NLFXProjectController controller = NNPDataTest.openNNP(name);
        NNPProject project = controller.getProject().getNNPProject();
        // Files.copy without REPLACE_EXISTING throws if the target exists, so each name passed to
        // project() must give a project directory that does not already hold these files.
        Files.copy(NNPDataTest.resource("train.data").toPath(), new File(project.getDirectory(), project.getTrainFileName()).toPath());
        Files.copy(NNPDataTest.resource("test.data").toPath(), new File(project.getDirectory(), project.getTestFileName()).toPath());
        QENamelist namelist = project.getNNPInput().getNamelist();
        namelist.setValue(QEValueBase.getInstance("numEpoch", 15));
        namelist.setValue(QEValueBase.getInstance("numClassical", 6));
        namelist.setValue(QEValueBase.getInstance("withCharge", 1));
        namelist.setValue(QEValueBase.getInstance("insituTest", 1));
        return controller;
    }

    @SuppressWarnings("unchecked")
    public static Object run(NLFXProjectController controller, NNPRunningType type, String host, String queue) throws Exception {
        // Everything runs inside TestEnv.onFX because the dialog and its combos are JavaFX
        // controls; the value of the lambda is returned to the test thread.
        return TestEnv.onFX(() -> {
            NNPProject project = controller.getProject().getNNPProject();
            NNPFXRunDialog dialog = new NNPFXRunDialog(project, new NNPViewerActions(controller.getProject(), controller));
            DialogPane pane = dialog.getDialogPane();
            ((ComboBox<NNPRunningType>) pane.lookup("#jobCombo")).setValue(type);
            ((ComboBox<String>) pane.lookup("#hostCombo")).setValue(host);
            ((ComboBox<String>) pane.lookup("#queueCombo")).setValue(queue);
            // show() is used rather than showAndWait(), which would block this FX-thread call
            // until the dialog closed; OK is then fired programmatically.
            dialog.show();
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            // A non-null result is what the tests assert as "the run was accepted"; queue may be
            // null, as it is for localhost.
            return dialog.getResult();
        });
    }


    /**
     * Depth-first walk over getChildrenUnmodifiable that stops at a result button, so a result
     * button nested inside another one is not collected; it appends to and returns the caller's
     * list.
     */
    public static List<NLFXResultButton<?, ?>> buttons(Node node, List<NLFXResultButton<?, ?>> found) {
        if (node instanceof NLFXResultButton) {
            found.add((NLFXResultButton<?, ?>) node);
        } else if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                buttons(child, found);
            }
        }
        return found;
    }

    /**
     * Joins each button's title with the text of its second child, then a space; a null title is
     * appended by StringBuilder as "null", which is why entries such as "nullforce-field" appear.
     */
    public static String names(NLFXProjectController controller) throws Exception {
        return TestEnv.onFX(() -> {
            StringBuilder names = new StringBuilder();
            for (NLFXResultButton<?, ?> button : buttons(controller.getNode(), new ArrayList<>())) {
                // Assumes child 1 of every result button is a Label; any other layout makes this
                // cast throw.
                names.append(button.getTitleText()).append(((Label) button.getChildren().get(1)).getText()).append(" ");
            }
            return names.toString();
        });
    }

    /**
     * With numEpochs = 15, each RMSE series must hold exactly 15 values, and the energy RMSE at
     * index 14 must be below the one at index 0; numEpochs must be at least 2, since with 1 the
     * comparison is of a value with itself and fails.
     */
    private static void assertTrained(NNPProject project, int numEpochs) throws Exception {
        NNPProjectProperty property = project.getProperty();
        assertEquals(numEpochs, property.getRmseEnergies().numRMSEs());
        assertEquals(numEpochs, property.getRmseTestedForces().numRMSEs());
        assertEquals(numEpochs, property.getRmseCharges().numRMSEs());
        assertTrue(property.getRmseEnergies().getRMSE(numEpochs - 1) < property.getRmseEnergies().getRMSE(0));
        assertEquals(6, property.getClassicalTotal());
        assertEquals(3, property.getPotential().getPotentialData().numPairs());
        // The written force-field file must contain the quoted key "energy", not just exist.
        assertTrue(Files.readString(new File(project.getDirectory(), "ffield.sannp").toPath()).contains("\"energy\""));
    }

    @Test
    public void trainingAndTestingRunHereAndTheResultsShow() throws Exception {
        // Local runs find their executables through NMDPath, so it is pointed at the stubs
        // directory before any run starts.
        NMDPath.getInstance().setPath(STUBS.getPath());
        NLFXProjectController controller = project("nnp-local");
        NNPProject project = controller.getProject().getNNPProject();
        // Each type is started only after the previous one has finished, which is detected by
        // RunningManager no longer holding a node for the project.
        for (NNPRunningType type : NNPRunningType.values()) {
            assertNotNull(run(controller, type, "localhost", null));
            TestEnv.waitFor(() -> RunningManager.getInstance().getNode(controller.getProject()) == null);
        }
        assertTrained(project, 15);
        // A new NNPProject is built over the same project, so the latest running type is read back
        // by a fresh instance rather than taken from the one that ran.
        assertEquals(NNPRunningType.Testing, new NNPProject(controller.getProject()).getLatestRunningType());
        assertEquals(1, project.getProperty().getStatus().getTestCount());
        assertTrue(Files.readString(new File(project.getDirectory(), "log.nnp.test").toPath()).contains("Tested RMSE energy"));

        TestEnv.onFX(() -> controller.showResult());
        // Every name is followed by a space in names(), so "LOG.train " cannot match the text of
        // "LOG.train_q ".
        String all = "IN SYMM.behler LOG.classical LOG.train LOG.train_q LOG.test RMSE.energy RMSE.force RMSE.charge "
                + "classical.progress LJ-like.pot TEST.energy TEST.force TEST.charge nullforce-field";
        TestEnv.waitFor(() -> {
            try {
                // The length test only shows that enough buttons exist; the loop below checks that
                // each expected name is actually present.
                return names(controller).length() >= all.length();
            } catch (Exception e) {
                // names() declares Exception, which this condition lambda rethrows unchecked.
                throw new IllegalStateException(e);
            }
        });
        for (String name : all.split(" ")) {
            assertTrue(names(controller).contains(name + " "), name);
        }

        for (String name : new String[] { "RMSE.energy", "LJ-like.pot", "TEST.charge" }) {
            // Fires the button's mouse-pressed handler directly with a null event, so the handler
            // must not read the event; get() throws if no button has that name.
            TestEnv.onFX(() -> buttons(controller.getNode(), new ArrayList<>()).stream()
                    .filter(shown -> name.equals(shown.getTitleText() + ((Label) shown.getChildren().get(1)).getText())).findFirst().get()
                    .getOnMousePressed().handle(null));
            int numPoints = TestEnv.onFX(() -> {
                // The chart is found by its style class, and its first series is counted before
                // goBackAppMode restores the view, so the next iteration finds the result buttons
                // again.
                LineChart<?, ?> chart = (LineChart<?, ?>) ((Parent) controller.getNode()).lookup(".chart");
                int points = chart.getData().get(0).getData().size();
                controller.goBackAppMode();
                return points;
            });
            // TEST.charge needs at least 4 points; the other two charts need at least one point
            // per epoch, i.e. 15.
            assertTrue(numPoints >= ("TEST.charge".equals(name) ? 4 : 15), name + ": " + numPoints);
        }

        File exported = new File(TestEnv.home(), "ffield.sannp_SiO");
        assertTrue(TestEnv.onFX(() -> ((NNPFXForceFieldButton) buttons(controller.getNode(), new ArrayList<>()).stream()
                .filter(button -> button instanceof NNPFXForceFieldButton).findFirst().get()).exportTo(exported)));
        // Export shows a confirmation alert, which must be answered before the file is compared.
        assertTrue(NNPDataTest.press(ButtonType.OK, "Force-Field file of NNP has been saved."));
        assertEquals(Files.readString(new File(project.getDirectory(), "ffield.sannp").toPath()), Files.readString(exported.toPath()));
    }

    @Test
    public void trainingRunsOnAnSSHServerAndThroughLambda() throws Exception {
        SSHJobTest.server("nnp-ssh");
        // The queue header puts the stubs directory first on PATH so the remote job runs those
        // executables; the two OMPI variables let Open MPI's launcher run as root.
        new SSHServerEditor("nnp-ssh").edit(data -> data.getQueue("default").setHead(
                "#!/bin/sh\nexport PATH=" + STUBS.getPath() + ":$PATH OMPI_ALLOW_RUN_AS_ROOT=1 OMPI_ALLOW_RUN_AS_ROOT_CONFIRM=1\n"));
        NLFXProjectController controller = project("nnp-ssh");
        assertNotNull(run(controller, NNPRunningType.Training, "nnp-ssh", "default"));
        SSHJob<?> job = controller.getProject().getSSHJob();
        // The SSH job records the chosen running type as its "type" property.
        assertEquals("Training", job.getProperty("type"));
        TestEnv.onFX(() -> controller.showResult());
        // Waiting for the job to stop is not enough: results are read afterwards, so the test also
        // waits until the charge RMSEs reach 15 and their button is shown.
        TestEnv.waitFor(() -> !job.isCalculating());
        TestEnv.waitFor(() -> {
            try {
                return names(controller).contains("RMSE.charge ")
                        && controller.getProject().getNNPProject().getProperty().getRmseCharges().numRMSEs() == 15;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrained(controller.getProject().getNNPProject(), 15);

        NLFXProjectController lambda = project("nnp-lambda");
        // Lambda is a singleton, so the post-job and download commands, the queue list and the
        // sannp command property set here stay in force until the finally block clears them.
        Lambda.getInstance().setPostJobCommand(new File("stubs/lambda/lambda-post-job").getAbsolutePath());
        Lambda.getInstance().setDownloadCommand(new File("stubs/lambda/lambda-download").getAbsolutePath());
        Lambda.getInstance().setQueues("q1");
        Environments.getProp().setProperty("command_sannp_unix", new File(STUBS, "sannp").getPath() + " $OPT");
        try {
            assertNotNull(run(lambda, NNPRunningType.Training, Lambda.HOSTNAME, "q1"));
            // Posting by Lambda shows a success alert that must be answered with OK.
            assertTrue(NNPDataTest.press(ButtonType.OK, "Succeeded to post job by Lambda."));
            // The Lambda run is complete when no LambdaRunner remains registered.
            TestEnv.waitFor(() -> LambdaRunner.getRunners().isEmpty());
            TestEnv.onFX(() -> lambda.showResult());
            TestEnv.waitFor(() -> {
                try {
                    return names(lambda).contains("RMSE.charge ");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            assertTrained(lambda.getProject().getNNPProject(), 15);
        } finally {
            Environments.getProp().removeProperty("command_sannp_unix");
            Lambda.getInstance().setPostJobCommand(null);
            Lambda.getInstance().setDownloadCommand(null);
            Lambda.getInstance().setQueues((String) null);
        }
    }
}
