/*
 * Trains a neural-network potential in an NNP project, switches it to NN Metropolis, and runs it
 * here with two replicas, on an SSH server and through Lambda. trained prepares each project, and
 * run fills and confirms the NNM run dialog. showsResults, press, find and shownCoordinates read
 * the result buttons, charts and movie viewer of the project tab. The neuralmd path, the SSH
 * queue, the Lambda settings and the sannp command property are global; only the Lambda settings
 * and the sannp property are reset afterwards.
 */
package jalvazo.app.project.viewer.run.nnm;

import static jalvazo.TestEnv.waitFor;
import static jalvazo.app.project.viewer.run.nnp.NNPFXRunDialogTest.buttons;
import static jalvazo.app.project.viewer.run.nnp.NNPFXRunDialogTest.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.nnm.NNMViewerActions;
import jalvazo.app.project.viewer.nnp.NNPDataTest;
import jalvazo.app.project.viewer.run.nnp.NNPFXRunDialogTest;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.com.env.Environments;
import jalvazo.com.lambda.Lambda;
import jalvazo.com.path.NMDPath;
import jalvazo.com.ssh.SSHServerEditor;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobTest;
import jalvazo.project.ProjectMode;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.property.xyz.XYZGeometry;
import jalvazo.project.property.xyz.XYZMovieData;
import jalvazo.run.RunningManager;
import jalvazo.run.lambda.LambdaRunner;
import jalvazo.run.nnp.type.NNPRunningType;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;

import org.junit.jupiter.api.Test;

// NN Metropolis with the potential trained by the sannp stand-in: here with two replicas (logs, graphs and movies shown),
// on an SSH server and through Lambda
public class NNMFXRunDialogTest {

    /**
     * Kept absolute so it still resolves when joined into the PATH of a queue script or into a
     * command line.
     */
    private static final File STUBS = new File("stubs/neuralmd").getAbsoluteFile();

    // an NNP project trained here, switched to NNM
    private static NLFXProjectController trained(String name) throws Exception {
        // The neuralmd path points at STUBS before training, so the training run uses the scripts
        // there.
        NMDPath.getInstance().setPath(STUBS.getPath());
        NLFXProjectController controller = NNPFXRunDialogTest.project(name);
        // Training must start, and the project is switched to NNMetropolis only after the running
        // manager has let go of it.
        assertNotNull(NNPFXRunDialogTest.run(controller, NNPRunningType.Training, "localhost", null));
        waitFor(() -> RunningManager.getInstance().getNode(controller.getProject()) == null);
        TestEnv.onFX(() -> {
            controller.getProject().setMode(ProjectMode.NNMetropolis);
            return null;
        });
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static Object run(NLFXProjectController controller, String host, String queue, int numProcs) throws Exception {
        return TestEnv.onFX(() -> {
            // The dialog is filled before it is shown and then confirmed with OK; its result is
            // returned for the caller to check.
            NNMFXRunDialog dialog = new NNMFXRunDialog(controller.getProject().getNNMProject(),
                    new NNMViewerActions(controller.getProject(), controller));
            DialogPane pane = dialog.getDialogPane();
            ((ComboBox<String>) pane.lookup("#hostCombo")).setValue(host);
            ((ComboBox<String>) pane.lookup("#queueCombo")).setValue(queue);
            ((Spinner<Integer>) pane.lookup("#procSpinner")).getValueFactory().setValue(numProcs);
            dialog.show();
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return dialog.getResult();
        });
    }

    private static void showsResults(NLFXProjectController controller, String... names) throws Exception {
        TestEnv.onFX(() -> controller.showResult());
        waitFor(() -> {
            try {
                // Polled until each wanted name appears followed by a space; the trailing space
                // keeps "Moviereplica #1" from matching "Moviereplica #10", and exceptions are
                // rethrown unchecked.
                String shown = names(controller);
                return List.of(names).stream().allMatch(name -> shown.contains(name + " "));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static <T> T press(NLFXProjectController controller, String name, Callable<T> then) throws Exception {
        return TestEnv.onFX(() -> {
            // A result button matches when its title text joined with the text of its second child
            // label equals name, so "Moviereplica #2" is the title "Movie" plus the label "replica
            // #2"; its mouse-pressed handler is called directly with a null event.
            buttons(controller.getNode(), new ArrayList<>()).stream()
                    .filter(shown -> name.equals(shown.getTitleText() + ((Label) shown.getChildren().get(1)).getText())).findFirst().get()
                    .getOnMousePressed().handle(null);
            T result = then.call();
            // Going back after then has run means the next press starts from the same view.
            controller.goBackAppMode();
            return result;
        });
    }

    private static <T extends Node> List<T> find(Node node, Class<T> type, List<T> found) {
        // Walks depth-first with parents before children, so later entries lie deeper or further
        // right in the tree.
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        for (Node child : node instanceof Parent ? ((Parent) node).getChildrenUnmodifiable() : new ArrayList<Node>()) {
            find(child, type, found);
        }
        return found;
    }

    private static double[] shownCoordinates(NLFXProjectController controller, String buttonText) {
        Button button = find(controller.getNode(), Button.class, new ArrayList<>()).stream()
                .filter(shown -> buttonText.equals(shown.getText())).findFirst().get();
        // Firing the movie bar button changes the frame shown; the last AtomsViewer found, the
        // deepest or rightmost, is the one read.
        button.fire();
        List<AtomsViewer> viewers = find(controller.getNode(), AtomsViewer.class, new ArrayList<>());
        Atom[] atoms = viewers.get(viewers.size() - 1).getCell().listAtoms(true);
        // Flattened as x, y, z per atom, the same layout as XYZGeometry.getCoordinates.
        double[] coordinates = new double[3 * atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            coordinates[3 * i] = atoms[i].getX();
            coordinates[3 * i + 1] = atoms[i].getY();
            coordinates[3 * i + 2] = atoms[i].getZ();
        }
        return coordinates;
    }

    private static void assertCoordinates(XYZGeometry expected, double[] shown) {
        // Loops over the shown length, so any extra expected coordinates go unchecked.
        for (int i = 0; i < shown.length; i++) {
            assertEquals(expected.getCoordinates()[i], shown[i], 1.0e-6);
        }
    }

    @Test
    public void metropolisRunsHereWithTwoReplicasAndTheResultsShow() throws Exception {
        NLFXProjectController controller = trained("nnm-local");
        NNMProject project = controller.getProject().getNNMProject();
        // With two processes, the run must leave replicas 1 and 2.
        assertNotNull(run(controller, "localhost", null, 2));
        waitFor(() -> RunningManager.getInstance().getNode(controller.getProject()) == null);
        assertEquals(Set.of(1, 2), project.getProperty().getReplicas().keySet());
        // Replica 2 holds 11 records, and the third value of the last one, at index 10, must be
        // positive.
        assertEquals(11, project.getProperty().getReplicas().get(2).size());
        assertTrue(project.getProperty().getReplicas().get(2).get(10)[2] > 0.0);

        showsResults(controller, "IN", "LOG", "ERR", "Energy", "Adopted", "Moviereplica #1", "Moviereplica #2");
        // Each chart must have two series of 11 points.
        for (String name : new String[] { "Energy", "Adopted" }) {
            assertEquals(List.of(11, 11), press(controller, name, () -> {
                LineChart<?, ?> chart = (LineChart<?, ?>) ((Parent) controller.getNode()).lookup(".chart");
                return List.of(chart.getData().get(0).getData().size(), chart.getData().get(1).getData().size());
            }), name);
        }

        XYZMovieData movie = null;
        // The movie of replica 2 is read from the project's nnm.movie directory to compare with
        // what the viewer shows.
        try (Reader reader = Files.newBufferedReader(new File(project.getDirectory(), "nnm.movie/replica2.xyz").toPath())) {
            movie = new XYZMovieData(reader);
        }
        // A second variable is needed because the lambda below cannot capture movie, which is
        // assigned twice.
        XYZMovieData frames = movie;
        assertEquals(11, frames.numGeometries());
        press(controller, "Moviereplica #2", () -> {
            // "\>|" must show frame 10, "<" frame 9 and "|<" frame 0, each matching the file.
            double[] last = shownCoordinates(controller, ">|");
            assertCoordinates(frames.getGeometry(10), last);
            assertCoordinates(frames.getGeometry(9), shownCoordinates(controller, "<"));
            double[] first = shownCoordinates(controller, "|<");
            assertCoordinates(frames.getGeometry(0), first);
            // first[0] + first[4] + first[8] adds atom 0's x, atom 1's y and atom 2's z, and that
            // sum must differ between the first and last frames.
            assertNotEquals(first[0] + first[4] + first[8], last[0] + last[4] + last[8]);
            return null;
        });
    }

    @Test
    public void metropolisRunsOnAnSSHServerAndThroughLambda() throws Exception {
        // The default queue puts STUBS ahead of PATH, lets MPI run as root, and has its process
        // count set to 2.
        SSHJobTest.server("nnm-ssh");
        new SSHServerEditor("nnm-ssh").edit(data -> {
            data.getQueue("default").setHead("#!/bin/sh\nexport PATH=" + STUBS.getPath()
                    + ":$PATH OMPI_ALLOW_RUN_AS_ROOT=1 OMPI_ALLOW_RUN_AS_ROOT_CONFIRM=1\n");
            data.getQueue("default").setNumProcs(2);
        });
        NLFXProjectController controller = trained("nnm-ssh");
        // The dialog asks for one process, yet two movie replicas are expected below.
        assertNotNull(run(controller, "nnm-ssh", "default", 1));
        SSHJob<?> job = controller.getProject().getSSHJob();
        // The SSH job records its run type, which must be NNMetropolis.
        assertEquals("NNMetropolis", job.getProperty("type"));
        showsResults(controller, "LOG", "Energy", "Adopted", "Moviereplica #1", "Moviereplica #2");
        // Results are checked while the job may still run; the test then waits until the job stops
        // calculating.
        waitFor(() -> !job.isCalculating());

        NLFXProjectController lambda = trained("nnm-lambda");
        Lambda.getInstance().setPostJobCommand(new File("stubs/lambda/lambda-post-job").getAbsolutePath());
        Lambda.getInstance().setDownloadCommand(new File("stubs/lambda/lambda-download").getAbsolutePath());
        Lambda.getInstance().setQueues("q1");
        // Points the Unix sannp command at the script in STUBS, with $OPT left in the text for the
        // options.
        Environments.getProp().setProperty("command_sannp_unix", new File(STUBS, "sannp").getPath() + " $OPT");
        try {
            assertNotNull(run(lambda, Lambda.HOSTNAME, "q1", 1));
            // The Lambda post must be confirmed through an OK alert with this text.
            assertTrue(NNPDataTest.press(ButtonType.OK, "Succeeded to post job by Lambda."));
            waitFor(() -> LambdaRunner.getRunners().isEmpty());
            // Only replica #1 is expected from this one-process run, and it must hold 11 records.
            showsResults(lambda, "IN", "LOG", "ERR", "Energy", "Adopted", "Moviereplica #1");
            assertEquals(11, lambda.getProject().getNNMProject().getProperty().getReplicas().get(1).size());
        } finally {
            // Removing the property and nulling the Lambda settings undo this setup even when an
            // assertion fails.
            Environments.getProp().removeProperty("command_sannp_unix");
            Lambda.getInstance().setPostJobCommand(null);
            Lambda.getInstance().setDownloadCommand(null);
            Lambda.getInstance().setQueues((String) null);
        }
    }
}
