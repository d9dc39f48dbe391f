/*
 * Runs a ManyQE project, three SCF calculations on silicon geometries, through the run dialog on
 * this machine, on an SSH server and through Lambda, then checks the energies read back. siProject
 * builds the project on top of the QE run test's project, run answers the run dialog, and pressOK
 * dismisses alerts; assertEnergies holds the checks the three tests share. The main controller is
 * static state taken from the QE run test. The SSH and Lambda tests undo their downloader,
 * connection and Lambda settings in finally blocks.
 */
package jalvazo.app.project.viewer.run.manyqe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.viewer.result.manyqe.download.Endownloadabled;
import jalvazo.app.project.viewer.run.qe.QEFXRunDialogTest;
import jalvazo.app.ssh.OfflineDownloader;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.lambda.Lambda;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerEditor;
import jalvazo.com.ssh.job.SSHJobTest;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.run.RunningManager;
import jalvazo.run.lambda.LambdaRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

public class MQEFXRunDialogTest {

    /**
     * Null until siProject first runs; then it holds the main controller of the QE run test, which
     * this class reuses instead of opening its own window.
     */
    private static NLFXMainController main = null;

    // a ManyQE project of three Si geometries (2 atoms, the second moved along x), made from the SCF of Si of the QE run test
    private static Project siProject(String name) throws Exception {
        // The QE project comes first so its lattice can be copied into each geometry.
        Project project = QEFXRunDialogTest.siProject(name);
        main = QEFXRunDialogTest.main;

        List<Cell> cells = new ArrayList<>();
        // The second atom's x is 1.3575, 1.4575 and 1.5575 for i = 0, 1, 2, so the energies can
        // differ while the lattice stays the same.
        for (int i = 0; i < 3; i++) {
            Cell cell = new Cell(project.getCell().copyLattice());
            cell.addAtom(new Atom("Si", 0.0, 0.0, 0.0));
            cell.addAtom(new Atom("Si", 1.3575 + 0.1 * i, 1.3575, 1.3575));
            cells.add(cell);
        }
        // setGeometries must accept the three cells before the mode switch, which runs on the FX
        // thread.
        assertTrue(project.getMQEProject().setGeometries(cells));
        TestEnv.onFX(() -> project.setMode(ProjectMode.ManyQE));
        return project;
    }

    // the Run item of the ManyQE tab: its dialog gets the host and queue, then OK
    @SuppressWarnings("unchecked")
    private static void run(Project project, String host, String queue) throws Exception {
        TestEnv.onFX(() -> {
            // Queued ahead of runCalculation, this runs only after the current FX task yields,
            // when the dialog opened by runCalculation is expected to be showing; it fills the
            // first dialog that has a host combo box and presses OK, and does nothing if no such
            // dialog is open.
            Platform.runLater(() -> {
                for (Window window : Window.getWindows()) {
                    Parent root = window.getScene() == null ? null : window.getScene().getRoot();
                    if (root instanceof DialogPane && root.lookup("#hostCombo") != null) {
                        ((ComboBox<String>) root.lookup("#hostCombo")).setValue(host);
                        ((ComboBox<String>) root.lookup("#queueCombo")).setValue(queue);
                        ((Button) ((DialogPane) root).lookupButton(ButtonType.OK)).fire();
                        return;
                    }
                }
            });
            main.getProjectController(project).runCalculation();
        });
    }

    // presses OK on the open alert; its header
    private static String pressOK() {
        // Checked exceptions from onFX become IllegalStateException so this can be called inside a
        // waitFor lambda; it returns null when no dialog with an OK button is open.
        try {
            return TestEnv.onFX(() -> {
                for (Window window : Window.getWindows()) {
                    Parent root = window.getScene() == null ? null : window.getScene().getRoot();
                    if (root instanceof DialogPane && ((DialogPane) root).lookupButton(ButtonType.OK) != null) {
                        ((Button) ((DialogPane) root).lookupButton(ButtonType.OK)).fire();
                        return ((DialogPane) root).getHeaderText();
                    }
                }
                return null;
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }


    // each geometry has its energy (about -15.8 Ry), and moving the atom changes it
    private static void assertEnergies(MQEProject mqe) {
        // The 0.3 tolerance accepts energies from -16.1 to -15.5; geometries 0 and 2, whose atoms
        // differ by 0.2 along x, must differ by more than 1.0e-4.
        assertEquals(3, mqe.numGeometries());
        for (int i = 0; i < 3; i++) {
            assertNotNull(mqe.getEnergy(i), MQEProject.getName(i));
            assertEquals(-15.8, mqe.getEnergy(i), 0.3);
        }
        assertNotEquals(mqe.getEnergy(0), mqe.getEnergy(2), 1.0e-4);
        assertTrue(mqe.hasCalculated());
    }

    @Test
    public void multipleScfRunsHere() throws Exception {
        Project project = siProject("mqe-local");
        MQEProject mqe = project.getMQEProject();
        // A null queue is passed for localhost; after OK the project records the host it runs on.
        run(project, "localhost", null);
        assertEquals("localhost", project.getRemoteHostName());
        ListView<?> energyList = TestEnv.onFX(() -> { // the result shown while it runs follows its end
            main.getProjectController(project).showResult();
            return (ListView<?>) main.getProjectController(project).getNode().lookup("#energyList");
        });
        // The run has ended once the running manager holds no node for the project.
        TestEnv.waitFor(() -> RunningManager.getInstance().getNode(project) == null);
        assertEnergies(mqe);
        // The list can refresh after the energies are stored, so its third row is polled until it
        // reads the third geometry's name, two spaces and its energy.
        TestEnv.waitFor(() -> {
            try {
                return TestEnv.onFX(() -> energyList.getItems().get(2).toString().startsWith("scf.003  -15."));
            } catch (Exception e) {
                return false;
            }
        });
        // Geometry index 1 is written with prefix scf.002, so names count from 1 in three digits.
        assertTrue(Files.readString(new File(project.getDirectory(), mqe.getInputPath(1)).toPath()).contains("prefix = 'scf.002'"));
    }

    @Test
    public void resultsOfAnSSHServerAreDownloadedOnlyWhenAllowed() throws Exception {
        // The server is marked always offline, checks for downloads every 0.001 minutes, and its
        // queue header lets MPI run as root.
        SSHServer server = SSHJobTest.server("mqe-ssh");
        new SSHServerEditor("mqe-ssh").edit(data -> {
            data.getQueue("default").setHead("#!/bin/sh\nexport OMPI_ALLOW_RUN_AS_ROOT=1 OMPI_ALLOW_RUN_AS_ROOT_CONFIRM=1\n");
            data.setAlwaysOffline(true);
            data.setDownloadMinutes(0.001);
        });
        Project project = siProject("mqe-ssh");
        MQEProject mqe = project.getMQEProject();
        List<Boolean> told = new ArrayList<>();
        // Downloads are switched off for this project before the run; the listener collects each
        // value reported when that switch changes.
        Endownloadabled.setDownloadable(project, false);
        Endownloadabled.setOnEndownloadabled(project, told::add);
        Endownloadabled.setOffMessage(project, "Not downloaded.");

        run(project, "mqe-ssh", "default");
        assertEquals("mqe-ssh", project.getRemoteHostName());
        // After the job is sent, the project must still be able to go online.
        assertTrue(project.canGoOnline());
        String remoteDir = server.getPathOnServer(project.getDirectoryPathForRemote());
        // The remote .normallyDone file marks the job as finished; a failing execute counts as not
        // yet done.
        TestEnv.waitFor(() -> {
            try {
                return server.execute("cat " + SSHServer.quote(remoteDir + "/.normallyDone") + " > /dev/null 2>&1 && echo yes").contains("yes");
            } catch (Exception e) {
                return false;
            }
        });

        ListView<?> energyList = TestEnv.onFX(() -> {
            main.showProject(project, false);
            main.getProjectController(project).showResult();
            return (ListView<?>) main.getProjectController(project).getNode().lookup("#energyList");
        });
        // The downloader is a singleton kept in a private static field; any running instance is
        // stopped and the field cleared through reflection, so getInstance builds a fresh one for
        // this main controller.
        Field instance = OfflineDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((OfflineDownloader) instance.get(null)).stop();
            instance.set(null, null);
        }
        OfflineDownloader.getInstance(main).start();
        try {
            // After a round with downloads off, no log has come down and the first row reads only
            // "scf.001  -", with no energy.
            Thread.sleep(12000L); // a round of the downloader
            assertFalse(new File(project.getDirectory(), mqe.getLogPath(0)).exists());
            assertEquals("scf.001  -", TestEnv.onFX(() -> energyList.getItems().get(0).toString()));

            // Ticking the download check box must notify the listener once, with true, after which
            // the energies arrive.
            TestEnv.onFX(() -> ((CheckBox) main.getProjectController(project).getNode().lookup("#downloadCheck")).setSelected(true));
            assertEquals(List.of(true), told);
            TestEnv.waitFor(() -> mqe.hasCalculated());
            assertEnergies(mqe);
            TestEnv.waitFor(() -> project.getSSHJob() == null);
            // The save directory of the first geometry must not be copied here, even after the
            // results are.
            assertFalse(new File(project.getDirectory(), mqe.getWorkDirectoryName() + "/scf.001.save").exists());
            TestEnv.waitFor(() -> {
                try {
                    return TestEnv.onFX(() -> energyList.getItems().get(2).toString().startsWith("scf.003  -15."));
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            // The downloader is stopped and the connection closed even when an assertion fails.
            OfflineDownloader.getInstance(main).stop();
            server.disconnect();
        }
    }

    @Test
    public void multipleScfRunsThroughLambda() throws Exception {
        Project project = siProject("mqe-lambda");
        // The post and download commands point at scripts under stubs/lambda, and q1 is the only
        // queue offered.
        Lambda.getInstance().setPostJobCommand(new File("stubs/lambda/lambda-post-job").getAbsolutePath());
        Lambda.getInstance().setDownloadCommand(new File("stubs/lambda/lambda-download").getAbsolutePath());
        Lambda.getInstance().setQueues("q1");
        try {
            run(project, Lambda.HOSTNAME, "q1");
            boolean[] posted = new boolean[1];
            // pressOK is polled until the success alert has been seen once; posted latches, so
            // later polls that find no alert still return true.
            TestEnv.waitFor(() -> posted[0] = posted[0] || "Succeeded to post job by Lambda.".equals(pressOK()));
            // Done when no Lambda runner is left and .normallyDone has reached the local project
            // directory.
            TestEnv.waitFor(() -> LambdaRunner.getRunners().isEmpty() && new File(project.getDirectory(), ".normallyDone").isFile());
            assertEnergies(project.getMQEProject());
        } finally {
            // Null settings undo the Lambda setup for later tests.
            Lambda.getInstance().setPostJobCommand(null);
            Lambda.getInstance().setDownloadCommand(null);
            Lambda.getInstance().setQueues((String) null);
        }
    }
}
