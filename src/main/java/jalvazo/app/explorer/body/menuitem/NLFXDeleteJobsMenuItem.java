/*
 * Provides the "Delete jobs" menu entry for calculations shown in the body's calculating mode,
 * covering both locally running nodes and SSH jobs. The constructor reads the clicked icon's type
 * and binds one of two deleteJobs overloads, capturing the node or job at that moment. Every other
 * mode, or an icon of another type, disables the item. At action time the picked icons override
 * the clicked one: a single target gets a detailed confirmation, while several share one generic
 * prompt.
 */
package jalvazo.app.explorer.body.menuitem;

import jalvazo.app.NLFXMain;
import jalvazo.app.explorer.body.NLFXExplorerBody;
import jalvazo.app.icon.NLFXIcon;
import jalvazo.app.icon.NLFXRunningIcon;
import jalvazo.app.icon.NLFXSSHJobIcon;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.project.Project;
import jalvazo.run.RunningManager;
import jalvazo.run.RunningNode;
import jalvazo.run.RunningType;

import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

public class NLFXDeleteJobsMenuItem extends NLFXMenuItem {

    public static void deleteJobs(NLFXExplorerBody body) {
        if (body == null) {
            return;
        }

        // Returns early when nothing is picked, because the constructor needs a concrete icon to
        // choose between the running-node and SSH-job actions.
        NLFXIcon[] icons = body == null ? null : body.getPickedIcons();
        if (icons == null || icons.length < 1) {
            return;
        }

        // The first picked icon alone decides which overload is bound. In a mixed selection, only
        // icons of that first icon's type are deleted.
        NLFXMenuItem menuItem = new NLFXDeleteJobsMenuItem(icons[0], body);
        if (menuItem.isDisable()) {
            return;
        }

        EventHandler<ActionEvent> handler = menuItem.getOnAction();
        if (handler != null) {
            handler.handle(new ActionEvent());
        }
    }

    public NLFXDeleteJobsMenuItem(NLFXIcon icon, NLFXExplorerBody body) {
        super("Delete jobs");
        if (body == null) {
            throw new IllegalArgumentException("body is null.");
        }

        if (body.isExplorerMode()) {

            this.setDisable(true);

        } else if (body.isRecentlyUsedMode()) {

            this.setDisable(true);

        } else if (body.isMachinesMode()) {

            this.setDisable(true);

        } else if (body.isCalculatingMode()) {

            // The node or job is read once here, so the action later works on what the icon held
            // when the menu was built.
            if (icon != null && icon instanceof NLFXRunningIcon) {

                RunningNode runningNode = ((NLFXRunningIcon) icon).getRunningNode();
                this.setOnAction(event -> this.deleteJobs(body, runningNode));

            } else if (icon != null && icon instanceof NLFXSSHJobIcon) {

                SSHJob<?> sshJob = ((NLFXSSHJobIcon) icon).getSSHJob();
                this.setOnAction(event -> this.deleteJobs(body, sshJob));

            } else {

                this.setDisable(true);

            }

        } else if (body.isSearchedMode()) {

            this.setDisable(true);

        } else if (body.isWebMode()) {

            this.setDisable(true);

        }
    }

    /**
     * With no picked icons, falls back to the captured node and its detailed dialog. Otherwise it
     * walks the picked icons from last to first, skipping nulls, non-running icons and icons
     * without a node.
     */
    private void deleteJobs(NLFXExplorerBody body, RunningNode runningNode) {
        NLFXIcon[] icons = body == null ? null : body.getPickedIcons();
        if (icons == null || icons.length < 1) {
            if (runningNode != null) {
                this.deleteRunningNode(runningNode);
            }
            return;
        }

        boolean checked = false;
        for (int i = icons.length - 1; i >= 0; i--) {

            NLFXIcon icon = icons[i];
            if (icon == null || (!(icon instanceof NLFXRunningIcon))) {
                continue;
            }

            RunningNode runningNode2 = ((NLFXRunningIcon) icon).getRunningNode();
            if (runningNode2 == null) {
                continue;
            }

            // The test is on the selection size, not the number of matching icons. For example,
            // picking one running icon and one SSH icon still uses the shared multi-delete prompt.
            if (icons.length == 1) {

                this.deleteRunningNode(runningNode2);

            } else {

                // The shared prompt is shown once, at the first matching icon; cancelling returns
                // before anything is removed, and later icons skip the prompt because checked
                // stays true. Example: picked [A running, B SSH, C running] gives one prompt, then
                // removes C and A while skipping B.
                if (!checked) {
                    checked = this.checkMultiDeleting();
                    if (!checked) {
                        return;
                    }
                }

                RunningManager.getInstance().removeNode(runningNode2);
            }
        }
    }

    /**
     * Mirrors the running-node overload, but matches SSH job icons and ends jobs with killLater
     * instead of removing a node from RunningManager.
     */
    private void deleteJobs(NLFXExplorerBody body, SSHJob<?> sshJob) {
        NLFXIcon[] icons = body == null ? null : body.getPickedIcons();
        if (icons == null || icons.length < 1) {
            if (sshJob != null) {
                this.deleteSSHJob(sshJob);
            }
            return;
        }

        boolean checked = false;
        for (int i = icons.length - 1; i >= 0; i--) {

            NLFXIcon icon = icons[i];
            if (icon == null || (!(icon instanceof NLFXSSHJobIcon))) {
                continue;
            }

            SSHJob<?> sshJob2 = ((NLFXSSHJobIcon) icon).getSSHJob();
            if (sshJob2 == null) {
                continue;
            }

            if (icons.length == 1) {

                this.deleteSSHJob(sshJob2);

            } else {

                if (!checked) {
                    checked = this.checkMultiDeleting();
                    if (!checked) {
                        return;
                    }
                }

                sshJob2.killLater();
            }
        }
    }

    /**
     * Builds the dialog text as a "Project: ..." line followed by "Job: ..." with process and
     * thread counts, which appear only when the type is known and the count is positive. Example:
     * type X, 4 processes, 0 threads gives "Job: X ,  #process: 4".
     */
    private void deleteRunningNode(RunningNode runningNode) {
        if (runningNode == null) {
            return;
        }

        String contentText = "";

        Project project = runningNode.getProject();
        if (project != null) {
            contentText += ("Project: " + project.getRelatedFilePath());
        }

        RunningType runningType = runningNode.getType();
        if (runningType != null) {
            if (!contentText.isEmpty()) {
                contentText += System.lineSeparator();
            }
            contentText += ("Job: " + runningType.toString());
        }

        int numProcess = runningNode.getNumProcesses();
        if (runningType != null && numProcess > 0) {
            if (!contentText.isEmpty()) {
                contentText += " ,  ";
            }
            contentText += ("#process: " + numProcess);
        }

        int numThread = runningNode.getNumThreads();
        if (runningType != null && numThread > 0) {
            if (!contentText.isEmpty()) {
                contentText += " ,  ";
            }
            contentText += ("#thread: " + numThread);
        }

        // A trailing line separator is always added, even when no other text was built.
        contentText += System.lineSeparator();

        Alert alert = new Alert(AlertType.CONFIRMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        alert.setHeaderText("Calculation will be deleted.");

        alert.setContentText(contentText);

        // The node is removed only on OK; closing the dialog gives an empty Optional, and any
        // other button leaves the node in place.
        Optional<ButtonType> optButtonType = alert.showAndWait();
        if (optButtonType == null || (!optButtonType.isPresent())) {
            return;
        }

        if (!ButtonType.OK.equals(optButtonType.get())) {
            return;
        }

        RunningManager.getInstance().removeNode(runningNode);
    }

    /**
     * Builds a "Project: <path property>" line, then host, queue and job id joined by " ,  ".
     * Parts that are null or empty are skipped, so with no project the host starts the first line.
     */
    private void deleteSSHJob(SSHJob<?> sshJob) {
        if (sshJob == null) {
            return;
        }

        String contentText = "";

        String projPath = sshJob.getProperty("path");
        if (projPath != null && (!projPath.isEmpty())) {
            contentText += ("Project: " + projPath);
        }

        SSHServer sshServer = sshJob.getServer();
        String hostName = sshServer == null ? null : sshServer.getName();
        if (hostName != null && (!hostName.isEmpty())) {
            if (!contentText.isEmpty()) {
                contentText += System.lineSeparator();
            }
            contentText += ("Host: " + hostName);
        }

        String jobQueue = sshJob.getProperty("queue");
        if (jobQueue != null && (!jobQueue.isEmpty())) {
            if (!contentText.isEmpty()) {
                contentText += " ,  ";
            }
            contentText += ("Queue: " + jobQueue);
        }

        String jobId = sshJob.getId();
        if (jobId != null && (!jobId.isEmpty())) {
            if (!contentText.isEmpty()) {
                contentText += " ,  ";
            }
            contentText += ("Job-ID: " + jobId);
        }

        contentText += System.lineSeparator();

        Alert alert = new Alert(AlertType.CONFIRMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        alert.setHeaderText("Calculation will be deleted.");

        alert.setContentText(contentText);

        Optional<ButtonType> optButtonType = alert.showAndWait();
        if (optButtonType == null || (!optButtonType.isPresent())) {
            return;
        }

        if (!ButtonType.OK.equals(optButtonType.get())) {
            return;
        }

        // The job is killed only after the user presses OK.
        sshJob.killLater();
    }

    /**
     * Returns true only when the user presses OK. The prompt has a header and no per-job details,
     * since it covers several calculations.
     */
    private boolean checkMultiDeleting() {
        Alert alert = new Alert(AlertType.CONFIRMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        alert.setHeaderText("Calculations will be deleted.");

        Optional<ButtonType> optButtonType = alert.showAndWait();
        if (optButtonType == null || (!optButtonType.isPresent())) {
            return false;
        }

        if (!ButtonType.OK.equals(optButtonType.get())) {
            return false;
        }

        return true;
    }
}
