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
        SSHJob<SSHJobUnit> job = SSHJob.post(server, SSHJobTest.unit(server, "proj4", "sleep 60\n"));
        InitUtilSSHServers.initializeSSHServers();

        TestEnv.onFX(() -> {
            NLFXExplorerBody body = new NLFXExplorerBody(new NLFXMainController());
            body.setMode(NLFXExplorerBody.Mode.CALCULATING);
            @SuppressWarnings("unchecked")
            TreeView<NLFXIcon> treeView = (TreeView<NLFXIcon>) body.getNode();
            for (TreeItem<NLFXIcon> item : treeView.getRoot().getChildren()) {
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

        long start = System.currentTimeMillis();
        assertEquals(SSHJobStatus.DONE, SSHJobTest.waitDone(job));
        assertTrue(System.currentTimeMillis() - start < 30000L);
    }
}
