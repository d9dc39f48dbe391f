package jalvazo.app.project.viewer.run.qe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.app.icon.NLFXRunningIcon;
import jalvazo.app.project.viewer.qe.QEViewerActions;
import jalvazo.app.project.viewer.run.RunEvent;
import jalvazo.app.ssh.OfflineDownloader;
import jalvazo.com.env.Environments;
import jalvazo.com.lambda.Lambda;
import jalvazo.com.path.QEPath;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerEditor;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobTest;
import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.card.QEKPoints;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.Project;
import jalvazo.project.property.qe.QEProjectEnergies;
import jalvazo.project.qe.QEProject;
import jalvazo.pseudo.qe.QEPseudoLibrary;
import jalvazo.run.RunningManager;
import jalvazo.run.lambda.LambdaRunner;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

public class QEFXRunDialogTest {

    /**
     * Shared by all tests and created on the first siProject call, so every project opens in the
     * same main window.
     */
    public static NLFXMainController main = null;

    // SCF of Si (2 atoms, Si.pz-vbc.UPF) at a low cutoff, opened in the main window
    public static Project siProject(String name) throws Exception {
        TestEnv.startFX();
        // The pseudopotential is unpacked from the system's Quantum ESPRESSO examples, which must
        // be installed. The reload makes the library see the new file.
        File pseudo = new File(Environments.getFilePaths().getPseudosPath(), "Si.pz-vbc.UPF");
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(
                "/usr/share/doc/quantum-espresso/examples/EPW/sic/pp/Si.pz-vbc.UPF.gz"))) {
            Files.write(pseudo.toPath(), in.readAllBytes());
        }
        QEPseudoLibrary.getInstance().reload();

        if (main == null) {
            main = TestEnv.mainWindow(800, 600);
        }

        File xyz = new File(TestEnv.home(), name + ".xyz");
        // The second Si atom sits at 1.3575 = 2.715 / 2 along each axis.
        Files.writeString(xyz.toPath(), "2\nLattice=\"0 2.715 2.715 2.715 0 2.715 2.715 2.715 0\" Properties=species:S:1:pos:R:3\n"
                + "Si 0 0 0\nSi 1.3575 1.3575 1.3575\n");
        Project project = TestEnv.onFX(() -> main.showFile(xyz));
        QEInput input = project.getQEProject().getQEInputScf();
        input.getNamelist("SYSTEM").setValue(QEValueBase.getInstance("ecutwfc", 12.0));
        // ecutrho is 48 = 4 × ecutwfc (12).
        input.getNamelist("SYSTEM").setValue(QEValueBase.getInstance("ecutrho", 48.0));
        input.getCard(QEKPoints.class).setKGrid(new int[] { 2, 2, 2 });
        return project;
    }

    // the run dialog of the project: host, queue and processes chosen, then OK; the answer (YES/NO) to an alert, if given
    @SuppressWarnings("unchecked")
    private static RunEvent<QEProject> run(Project project, String host, String queue, int numProcs, ButtonType answer) throws Exception {
        return TestEnv.onFX(() -> {
            QEFXRunDialog dialog = new QEFXRunDialog(project.getQEProject(), new QEViewerActions(project, main.getProjectController(project)));
            DialogPane pane = dialog.getDialogPane();
            ((ComboBox<String>) pane.lookup("#hostCombo")).setValue(host);
            ((ComboBox<String>) pane.lookup("#queueCombo")).setValue(queue);
            ((Spinner<Integer>) pane.lookup("#procSpinner")).getValueFactory().setValue(numProcs);
            dialog.show();
            // This is queued before OK is fired. If firing opens an alert and waits on it, this
            // call does not return until the alert is answered, so the answer must already be
            // scheduled.
            if (answer != null) {
                Platform.runLater(() -> pressOnAlert(answer));
            }
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return dialog.getResult();
        });
    }

    /**
     * Fires the button in the first window whose root is a DialogPane containing that button type,
     * whichever dialog that is. Returns its header, or null when no such window exists.
     */
    private static String pressOnAlert(ButtonType buttonType) {
        for (Window window : Window.getWindows()) {
            Object root = window.getScene() == null ? null : window.getScene().getRoot();
            Object button = root instanceof DialogPane ? ((DialogPane) root).lookupButton(buttonType) : null;
            if (button instanceof Button) {
                String header = ((DialogPane) root).getHeaderText();
                ((Button) button).fire();
                return header;
            }
        }
        return null;
    }


    private static void assertEnergy(Project project) throws Exception {
        String out = Files.readString(new File(project.getDirectory(), "espresso.scf.out").toPath());
        assertTrue(out.contains("!    total energy"));
        QEProjectEnergies energies = new QEProject(project).getProperty().getScfEnergies();
        assertTrue(energies.isConverged());
        // The reading comes from a fresh QEProject, so it reflects what was parsed from the
        // output. The last energy must be within 0.3 of -15.8.
        assertEquals(-15.8, energies.getEnergy(energies.numEnergies() - 1), 0.3);
    }

    @Test
    public void scfOfSiRunsHereWithOneAndTwoProcesses() throws Exception {
        Project project = siProject("si-local");
        for (int numProcs = 1; numProcs <= 2; numProcs++) {
            assertNotNull(run(project, "localhost", null, numProcs, null));
            // Checked before waiting, while the job is still listed under the project's directory.
            assertTrue(NLFXRunningIcon.listJobs().stream().anyMatch(item -> item.getValue().getName().contains(project.getDirectoryPath())));
            TestEnv.waitFor(() -> RunningManager.getInstance().getNode(project) == null);
            assertEnergy(project);
            // (?s) lets .* span the lines before and after the count, and " +" allows any number
            // of spaces.
            assertTrue(Files.readString(new File(project.getDirectory(), "espresso.scf.out").toPath())
                    .matches("(?s).*running on +" + numProcs + " processors.*"));
        }
        assertEquals("localhost", project.getRemoteHostName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anEmptyOrNonNumberCountIsTakenAsOne() throws Exception {
        Project project = siProject("si-count");
        RunEvent<QEProject> event = TestEnv.onFX(() -> {
            // With null actions the dialog only returns the event; nothing runs.
            QEFXRunDialog dialog = new QEFXRunDialog(project.getQEProject(), null); // only asks
            DialogPane pane = dialog.getDialogPane();
            ((ComboBox<String>) pane.lookup("#hostCombo")).setValue("localhost");
            for (String id : new String[] { "#procSpinner", "#threadSpinner" }) {
                Spinner<Integer> spinner = (Spinner<Integer>) pane.lookup(id);
                // The spinner is set to 2 first, so a result of 1 shows the empty or bad text
                // became 1 rather than keeping the previous value.
                spinner.getValueFactory().setValue(2);
                spinner.getEditor().setText(id.startsWith("#proc") ? "" : "abc");
                spinner.commitValue(); // as when the field loses focus
            }
            dialog.show();
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return dialog.getResult();
        });
        assertEquals(1, event.getRunningNode().getNumProcesses());
        assertEquals(1, event.getRunningNode().getNumThreads());
    }

    @Test
    public void aWrongPwPathFailsWithTheErrorAndRestoresTheStatus() throws Exception {
        Project project = siProject("si-wrong");
        QEPath.getInstance().setPath(new File(TestEnv.home(), "no-qe").getPath());
        try {
            assertNotNull(run(project, "localhost", null, 1, null));
            TestEnv.waitFor(() -> RunningManager.getInstance().getNode(project) == null);
            // An array so the lambda below can write the header it found.
            String[] header = new String[1];
            TestEnv.waitFor(() -> {
                try {
                    header[0] = TestEnv.onFX(() -> pressOnAlert(ButtonType.OK));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return header[0] != null && header[0].startsWith("ERROR"); // other tests' alerts are closed on the way
            });
            assertTrue(header[0].contains("no-qe/pw.x"));
            // A failed start must leave no remote host recorded.
            assertNull(project.getRemoteHostName());
        } finally {
            // Restores the shared QEPath even if an assertion fails.
            QEPath.getInstance().setPath(null);
        }
    }

    @Test
    public void scfOfSiRunsOnAnSSHServerAndOffline() throws Exception {
        SSHServer server = SSHJobTest.server("qe-ssh");
        // The sleep keeps the job calculating long enough for the second run below to meet it.
        new SSHServerEditor("qe-ssh").edit(data -> data.getQueue("default").setHead(
                "#!/bin/sh\nexport OMPI_ALLOW_RUN_AS_ROOT=1 OMPI_ALLOW_RUN_AS_ROOT_CONFIRM=1\nsleep 3\n"));
        Project project = siProject("si-ssh");
        assertNotNull(run(project, "qe-ssh", "default", 1, null));
        SSHJob<?> job = project.getSSHJob();
        assertEquals("SCF", job.getProperty("type"));
        // Answering NO to the alert gives a null result, so no local run starts.
        assertNull(run(project, "localhost", null, 1, ButtonType.NO)); // asks first while it runs
        TestEnv.waitFor(() -> !job.isCalculating());
        assertEnergy(project);

        new SSHServerEditor("qe-ssh").edit(data -> {
            // 0.001 minutes is 0.06 s, so the downloader checks almost at once.
            data.setAlwaysOffline(true);
            data.setDownloadMinutes(0.001);
        });
        Project offline = siProject("si-offline");
        assertNotNull(run(offline, "qe-ssh", "default", 1, null));
        assertTrue(offline.canGoOnline());
        TestEnv.onFX(() -> {
            main.showProject(offline);
            main.getProjectController(offline).showResult();
        });
        // Any OfflineDownloader left from an earlier test is stopped and cleared, so
        // getInstance(main) builds one for this main window.
        Field instance = OfflineDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((OfflineDownloader) instance.get(null)).stop();
            instance.set(null, null);
        }
        OfflineDownloader.getInstance(main).start();
        try {
            // Both the output and .normallyDone must have arrived before the result is read.
            TestEnv.waitFor(() -> new File(offline.getDirectory(), "espresso.scf.out").isFile() && new File(offline.getDirectory(), ".normallyDone").isFile());
            TestEnv.waitFor(() -> offline.getSSHJob() == null); // read and closed by the Result view, as online
            assertEnergy(offline);
        } finally {
            OfflineDownloader.getInstance(main).stop();
        }
        server.disconnect();
    }

    @Test
    public void scfOfSiRunsThroughLambda() throws Exception {
        Project project = siProject("si-lambda");
        Lambda.getInstance().setPostJobCommand(new File("stubs/lambda/lambda-post-job").getAbsolutePath());
        Lambda.getInstance().setDownloadCommand(new File("stubs/lambda/lambda-download").getAbsolutePath());
        Lambda.getInstance().setQueues("q1");
        try {
            assertNotNull(run(project, Lambda.HOSTNAME, "q1", 1, null));
            // The alert may not be showing yet, so pressing is retried until its header is the
            // Lambda success message.
            TestEnv.waitFor(() -> "Succeeded to post job by Lambda.".equals(onFXPress()));
            TestEnv.waitFor(() -> LambdaRunner.getRunners().isEmpty() && new File(project.getDirectory(), "espresso.scf.out").isFile());
            assertEnergy(project);
        } finally {
            Lambda.getInstance().setPostJobCommand(null);
            Lambda.getInstance().setDownloadCommand(null);
            Lambda.getInstance().setQueues((String) null);
        }
    }

    private static String onFXPress() {
        try {
            return TestEnv.onFX(() -> pressOnAlert(ButtonType.OK));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
