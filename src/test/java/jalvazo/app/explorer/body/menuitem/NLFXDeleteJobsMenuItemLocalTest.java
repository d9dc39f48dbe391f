/*
 * Checks that the explorer's delete-jobs action ends a job running on this machine. A one-atom xyz
 * file gives a project, and a SleepNode is handed to RunningManager, which must start it because
 * the test never calls run itself. The pid the job writes turns into a ProcessHandle, so the test
 * can watch the real process. On the FX thread, an explorer body in calculating mode selects the
 * icon of that node, and deleteJobs runs with a queued runnable ready to press OK. The test then
 * needs the process gone and the node out of the manager.
 */
package jalvazo.app.explorer.body.menuitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.app.explorer.body.NLFXExplorerBody;
import jalvazo.app.icon.NLFXIcon;
import jalvazo.app.icon.NLFXRunningIcon;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.lammps.LMProject;
import jalvazo.run.RunningManager;
import jalvazo.run.RunningNode;
import jalvazo.run.RunningSubNode;
import jalvazo.run.RunningType;
import jalvazo.run.job.JobDriver;

import java.io.File;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

public class NLFXDeleteJobsMenuItemLocalTest {

    // a local job: a shell that writes its process id, then sleeps
    private static class SleepNode extends RunningSubNode<LMProject> {
        SleepNode(LMProject project) {
            super(project);
        }

        /**
         * numProcesses and numThreads are ignored here. The test reads pid.txt from
         * project.getDirectory(), so the directory this returns for the project must be that one.
         */
        @Override
        public void run(int numProcesses, int numThreads) {
            // exec makes sleep replace the shell under the same process id, so the pid written is
            // the pid of the sleeping process that deletion must end.
            JobDriver jobDriver = JobDriver.getInstance("sh", "-c", "echo $$ > pid.txt; exec sleep 60");
            jobDriver.setDirectory(this.getDirectory(this.getProject()));
            this.setJobDriver(jobDriver);
            jobDriver.run();
            this.setJobDriver(null);
        }
    }

    @Test
    public void deleteJobsEndsARunningLocalJob() throws Exception {
        TestEnv.startFX();
        File xyz = new File(TestEnv.home(), "argon.xyz");
        // one argon atom at the origin, just enough for Project.getInstance to build a project
        // whose directory the job runs in.
        Files.writeString(xyz.toPath(), "1\nargon\nAr 0.0 0.0 0.0\n");
        Project project = Project.getInstance(xyz);
        File pidFile = new File(project.getDirectory(), "pid.txt");
        // nothing else holds the node, so identity checks further on can only match this one.
        RunningNode node = new RunningNode(new SleepNode(project.getLMProject()), new RunningType(ProjectMode.LAMMPS), 1, 1);
        RunningManager.getInstance().addNode(node);
        // polls up to 100 times at 100 ms, about 10 s. The length check also waits out the moment
        // when the file exists but echo has not yet written to it.
        for (int i = 0; i < 100 && !(pidFile.isFile() && pidFile.length() > 0); i++) {
            Thread.sleep(100);
        }
        // trim drops the newline echo adds. get throws if no process has that pid, which fails the
        // test early.
        ProcessHandle process = ProcessHandle.of(Long.parseLong(Files.readString(pidFile.toPath()).trim())).get();
        assertTrue(process.isAlive());
        // the node must be found through a project looked up again by its directory, not only
        // through the instance the test holds.
        assertEquals(node, RunningManager.getInstance().getNode(Project.getInstance(project.getDirectory())));

        TestEnv.onFX(() -> {
            NLFXExplorerBody body = new NLFXExplorerBody(new NLFXMainController());
            body.setMode(NLFXExplorerBody.Mode.CALCULATING);
            @SuppressWarnings("unchecked")
            TreeView<NLFXIcon> treeView = (TreeView<NLFXIcon>) body.getNode();
            for (TreeItem<NLFXIcon> item : treeView.getRoot().getChildren()) {
                // matched by identity with the node, so only this job's icon is selected, and its
                // label must show it as running.
                if (item.getValue() instanceof NLFXRunningIcon && ((NLFXRunningIcon) item.getValue()).getRunningNode() == node) {
                    assertTrue(item.getValue().getName().contains("[RUNNING]"));
                    treeView.getSelectionModel().select(item);
                }
            }
            // fails if the loop selected no icon, or more than one.
            assertEquals(1, body.getPickedIcons().length);

            // the runnable can only run once the FX thread takes up its queue again, which is
            // during the nested loop of a modal wait inside deleteJobs, or after it returns. It
            // fires OK on every dialog window open at that time.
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

        // up to 50 waits of 100 ms, about 5 s, for the process to die.
        for (int i = 0; i < 50 && process.isAlive(); i++) {
            Thread.sleep(100);
        }
        assertFalse(process.isAlive());
        // a finished delete also drops the node from the manager.
        assertNull(RunningManager.getInstance().getNode(project));
    }
}
