/*
 * Checks that deleting a job posted to an SSH server ends it early and that the calculating list
 * follows it to DONE. The server and a unit whose script sleeps 60 s come from SSHJobTest. An
 * anonymous SSHRunner posts that unit the way a run dialog would, with its three event hooks left
 * empty. The test waits until the list shows the job as running, selects its icon and calls
 * deleteJobs with a queued OK press. It then needs the job DONE in less than 30 s. waitFor reads
 * the tree only on the FX thread.
 */
package jalvazo.app.explorer.body.menuitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.InitUtilSSHServers;
import jalvazo.app.NLFXMainController;
import jalvazo.app.explorer.body.NLFXExplorerBody;
import jalvazo.app.icon.NLFXIcon;
import jalvazo.app.icon.NLFXSSHJobIcon;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobStatus;
import jalvazo.com.ssh.job.SSHJobTest;
import jalvazo.com.ssh.job.SSHJobUnit;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.qe.QEProject;
import jalvazo.run.RunningType;
import jalvazo.run.ssh.SSHRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

public class NLFXDeleteJobsMenuItemSSHTest {

    @Test
    public void deleteJobsKillsARunningSSHJob() throws Exception {
        SSHServer server = SSHJobTest.server("deletes");
        SSHJobUnit unit = SSHJobTest.unit(server, "proj4", "sleep 60\n");
        InitUtilSSHServers.initializeSSHServers();
        // the body is built on the FX thread and handed back, and the test keeps using it across
        // later FX calls.
        NLFXExplorerBody body = TestEnv.onFX(() -> new NLFXExplorerBody(new NLFXMainController()));
        TestEnv.onFX(() -> body.setMode(NLFXExplorerBody.Mode.CALCULATING));
        @SuppressWarnings("unchecked")
        TreeView<NLFXIcon> treeView = (TreeView<NLFXIcon>) body.getNode();

        // posted as a run dialog posts it: the calculating list shows it at once, with no reload
        File xyz = new File(TestEnv.home(), "si4.xyz");
        Files.writeString(xyz.toPath(), "1\n\nSi 0 0 0\n");
        // getSSHJobUnit returns the prepared unit whatever additionalPath is, so the sleeping
        // script is what gets posted. runSSHJob returns the posted job used below.
        SSHJob<?> job = new SSHRunner<QEProject>(Project.getInstance(xyz).getQEProject(), new RunningType(ProjectMode.QuantumESPRESSO), server, "default") {
            public SSHJobUnit getSSHJobUnit(boolean additionalPath) {
                return unit;
            }
            protected void onSSHJobCanceled() {
            }
            protected void onSSHJobPosting() {
            }
            protected void onSSHJobPosted(SSHJob<?> job) {
            }
        }.runSSHJob();
        // for a job whose id is 7 this gives "#7 [RUNNING]"; the tree label must contain it.
        String running = "#" + job.getId() + " [RUNNING]";
        waitFor(() -> treeView.getRoot().getChildren().stream().anyMatch(item -> item.getValue().getName().contains(running)));

        TestEnv.onFX(() -> {
            for (TreeItem<NLFXIcon> item : treeView.getRoot().getChildren()) {
                // identity with the posted job picks only its icon.
                if (item.getValue() instanceof NLFXSSHJobIcon && ((NLFXSSHJobIcon) item.getValue()).getSSHJob() == job) {
                    treeView.getSelectionModel().select(item);
                }
            }
            assertEquals(1, body.getPickedIcons().length);

            // confirms the alert once it shows
            Platform.runLater(() -> {
                for (Window window : Window.getWindows()) {
                    Object root = window.getScene() == null ? null : window.getScene().getRoot();
                    Object ok = root instanceof DialogPane ? ((DialogPane) root).lookupButton(ButtonType.OK) : null;
                    if (ok instanceof Button) {
                        ((Button) ok).fire();
                    }
                }
            });
            NLFXDeleteJobsMenuItem.deleteJobs(body);
        });

        // the clock starts after deleteJobs has returned, so the bound covers only the wait for
        // the end.
        long start = System.currentTimeMillis();
        assertEquals(SSHJobStatus.DONE, SSHJobTest.waitDone(job));
        // 30 s is half of the script's 60 s sleep, so reaching DONE within it shows the job was
        // ended, not left to run out.
        assertTrue(System.currentTimeMillis() - start < 30000L);
        // the list follows the job to its end
        waitFor(() -> treeView.getRoot().getChildren().stream().anyMatch(item -> item.getValue().getName().contains("#" + job.getId() + " [DONE]")));
    }

    /**
     * up to 50 checks 200 ms apart, about 10 s. The final assertTrue checks once more, so a
     * condition never met fails with an assertion instead of falling through.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 50 && !TestEnv.onFX(condition::getAsBoolean); i++) {
            Thread.sleep(200);
        }
        assertTrue(TestEnv.onFX(condition::getAsBoolean));
    }
}
