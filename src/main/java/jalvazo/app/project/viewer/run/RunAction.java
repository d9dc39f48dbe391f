/*
 * Starts one calculation described by a RunEvent, after checking for a run already in progress and
 * calling an optional preparation hook. runCalculation saves the project's calculation status and
 * clears it when the target host changes. It then launches the first runner the event carries,
 * checking the local node, then SSH, then Lambda, and restores the saved status if the launch
 * fails. On success it records the host and job id on the project, may switch the project offline,
 * and prints a summary to standard output. Local and SSH launches also move the home tab into a
 * calculating mode, while a Lambda launch reports the posting result later in an alert.
 */
package jalvazo.app.project.viewer.run;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.SubProject;
import jalvazo.run.RunningManager;
import jalvazo.run.RunningNode;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.LambdaRunner;
import jalvazo.run.ssh.SSHRunner;
import jalvazo.run.ssh.SSHRuntimeException;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

public final class RunAction<P extends SubProject> {

    private NLFXProjectController controller;
    /**
     * Optional hook that may veto a run; null means the run goes ahead with no preparation step.
     */
    private PreparingCalculation preparingCalculation;

    public RunAction(NLFXProjectController controller) {
        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        this.controller = controller;
        this.preparingCalculation = null;
    }

    public void setPreparingCalculation(PreparingCalculation preparingCalculation) {
        this.preparingCalculation = preparingCalculation;
    }

    /**
     * Returns true only when a runner was actually started; every earlier exit leaves the
     * project's stored calculation status untouched or restored.
     */
    public boolean runCalculation(RunEvent<P> runEvent) {
        if (runEvent == null) {
            return false;
        }

        if (this.checkAlreadyRunning(runEvent)) {
            return false;
        }

        // The hook runs only after the duplicate-run check has passed, so a run the user declines
        // never reaches preparation.
        if (this.preparingCalculation != null) {
            if (!this.preparingCalculation.prepareCalculation(runEvent)) {
                return false;
            }
        }

        Project project = runEvent.getProject();
        String hostName = runEvent.getHostName();
        if (project != null) {
            // The status is saved before it may be cleared below, so restoreCalculationStatus can
            // undo the clearing if the launch fails.
            project.storeCalculationStatus();

            String hostNameOld = project.getRemoteHostName();
            // A missing remote host counts as "localhost", the name RunEvent reports for local
            // nodes. For example, a project last run on server "A" and now run locally compares
            // "A" with "localhost", so its status is cleared.
            if (hostNameOld == null) {
                hostNameOld = "localhost";
            }
            if (!hostNameOld.equals(hostName)) {
                project.clearCalculationStatus();
            }
        }

        boolean runStatus = false;
        SSHJob<?> sshJob = null;

        // The same local, SSH, Lambda priority is used again below for logging and in RunEvent, so
        // the branch chosen here and the logged details always agree.
        if (runEvent.getRunningNode() != null) {
            this.runOnLocalMachine(runEvent.getRunningNode());
            // A local launch gives no failure signal, so it always counts as started.
            runStatus = true;

        } else if (runEvent.getSSHRunner() != null) {
            sshJob = this.runOnSSHServer(runEvent.getSSHRunner());
            runStatus = (sshJob != null);

        } else if (runEvent.getLambdaRunner() != null) {
            runStatus = this.runByLambda(runEvent.getLambdaRunner());
        }

        if (!runStatus) {
            if (project != null) {
                project.restoreCalculationStatus();
            }
            return false;

        }

        if (project != null) {
            // Local and Lambda runs record the host with a null job id, because only SSH produces
            // a job.
            String jobId = sshJob == null ? null : sshJob.getId();
            project.setJob(hostName, jobId);

            SSHServer sshServer = sshJob == null ? null : sshJob.getServer();
            // For a server marked always-offline, the project is switched offline right after
            // submission, but only when canGoOffline allows it.
            if (sshServer != null && sshServer.getData().isAlwaysOffline()) {
                if (project.canGoOffline()) {
                    project.goOffline();
                }
            }
        }

        System.out.println("[Run] Project : " + (project == null ? null : project.getRelatedFilePath()));
        System.out.println("[Run] Host    : " + runEvent.getHostName());
        System.out.println("[Run] Job-ID  : " + (sshJob == null ? "----" : sshJob.getId()));

        RunningType runningType = null;
        if (runEvent.getRunningNode() != null) {
            runningType = runEvent.getRunningNode().getType();
            System.out.println("[Run] #Proc.  : " + runEvent.getRunningNode().getNumProcesses());
            System.out.println("[Run] #Thread : " + runEvent.getRunningNode().getNumThreads());

        } else if (runEvent.getSSHRunner() != null) {
            runningType = runEvent.getSSHRunner().getRunningType();
            System.out.println("[Run] Queue   : " + runEvent.getSSHRunner().getQueueName());

        } else if (runEvent.getLambdaRunner() != null) {
            runningType = runEvent.getLambdaRunner().getRunningType();
            System.out.println("[Run] Queue   : " + runEvent.getLambdaRunner().getQueueName());
        }

        if (runningType != null) {
            System.out.println("[Run] Mode    : " + runningType.getMode());
            System.out.println("[Run] Type    : " + runningType.toString());
        }

        return true;
    }

    /**
     * Returns true when the new run should be cancelled. A run counts as active if RunningManager
     * holds a node for the project or the project's SSH job is still calculating.
     */
    private boolean checkAlreadyRunning(RunEvent<P> runEvent) {
        if (runEvent == null) {
            return false;
        }

        Project project = runEvent.getProject();
        if (project == null) {
            return false;
        }

        boolean running = false;
        boolean runningLocal = false;

        if (RunningManager.getInstance().getNode(project) != null) {
            running = true;
            runningLocal = true;
        }

        SSHJob<?> sshJob = project.getSSHJob();
        if (sshJob != null && sshJob.isCalculating()) {
            running = true;
        }

        if (!running) {
            return false;
        }

        // When a local node is already registered and the new request is also local, no dialog is
        // shown and the run is not blocked here.
        if (runningLocal && runEvent.getRunningNode() != null) {
            return false;
        }

        Alert alert = new Alert(AlertType.WARNING);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        alert.setHeaderText("Another calculation is already running. Would you calculate more ?");
        alert.setContentText("If you would do, some log files might be broken !!");
        alert.getButtonTypes().clear();
        alert.getButtonTypes().add(ButtonType.YES);
        alert.getButtonTypes().add(ButtonType.NO);

        // Closing the dialog without choosing gives an empty Optional, so buttonType stays null,
        // falls to the else branch and cancels the run; only an explicit YES lets it proceed.
        Optional<ButtonType> optButtonType = alert.showAndWait();
        ButtonType buttonType = null;
        if (optButtonType != null && optButtonType.isPresent()) {
            buttonType = optButtonType.get();
        }

        if (ButtonType.YES.equals(buttonType)) {
            return false;

        } else {
            return true;
        }
    }

    /**
     * Registering the node with RunningManager also makes checkAlreadyRunning treat this project
     * as running locally on later calls.
     */
    private void runOnLocalMachine(RunningNode runningNode) {
        if (runningNode == null) {
            return;
        }

        RunningManager.getInstance().addNode(runningNode);

        NLFXMainController mainController = this.controller.getMainController();
        if (mainController != null) {
            // The callback is handed over before showHome is called, and it switches the explorer
            // to local calculating mode only if it is not already in that mode.
            mainController.offerOnHomeTabSelected(explorerFacade -> {
                if (explorerFacade != null && !explorerFacade.isLocalCalculatingMode()) {
                    explorerFacade.setLocalCalculatingMode();
                }
            });

            mainController.showHome();
        }
    }

    /**
     * Returns null if the runner returns no job or throws SSHRuntimeException; in the exception
     * case the error message is shown in a modal alert first.
     */
    private SSHJob<?> runOnSSHServer(SSHRunner<P> sshRunner) {
        if (sshRunner == null) {
            return null;
        }

        SSHJob<?> sshJob = null;
        try {
            sshJob = sshRunner.runSSHJob();

        } catch (SSHRuntimeException e) {
            sshJob = null;

            Alert alert = new Alert(AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText(e.getMessage());
            alert.showAndWait();
        }

        if (sshJob == null) {
            return null;
        }

        NLFXMainController mainController = this.controller.getMainController();
        if (mainController != null) {
            mainController.offerOnHomeTabSelected(explorerFacade -> {
                // The server name is read inside the callback; a null or empty name leaves the
                // explorer's mode unchanged.
                SSHServer sshServer = sshRunner.getSSHServer();
                String name = sshServer == null ? null : sshServer.getName();
                if (name == null || name.isEmpty()) {
                    return;
                }

                if (explorerFacade != null) {
                    explorerFacade.setCalculatingMode(name);
                }
            });

            mainController.showHome();
        }

        return sshJob;
    }

    /**
     * True only means postJob accepted the job; the final posting status arrives later through the
     * listener set below.
     */
    private boolean runByLambda(LambdaRunner<P> lambdaRunner) {
        if (lambdaRunner == null) {
            return false;
        }

        // The listener is set before postJob, so a status reported during that call is still
        // received. Platform.runLater makes sure the alert is built on the JavaFX application
        // thread, whichever thread reports the status.
        lambdaRunner.setOnJobPosted(status -> Platform.runLater(() -> {
            this.showAlertOnLambdaPosted(lambdaRunner, status);
        }));

        boolean posted = lambdaRunner.postJob();
        if (!posted) {
            return false;
        }

        return true;
    }

    /**
     * The header reflects success or failure, and the body lists the project directory, queue,
     * mode and type, each only when present.
     */
    private void showAlertOnLambdaPosted(LambdaRunner<P> lambdaRunner, boolean status) {
        Alert alert = new Alert(status ? AlertType.INFORMATION : AlertType.ERROR);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        if (status) {
            alert.setHeaderText("Succeeded to post job by Lambda.");
        } else {
            alert.setHeaderText("CANNOT POST JOB, BY LAMBDA !!");
        }

        // message stays null when no part is available; each present part is joined on a new line.
        // For example, path "/p" and queue "q" give " - Project: /p", a line separator, then " -
        // Queue: q".
        String message = null;

        P project = lambdaRunner.getProject();
        // The directory shown is that of the parent project, not the sub-project held by the
        // runner.
        Project rootProject = project == null ? null : project.getParent();
        String projectPath = rootProject == null ? null : rootProject.getDirectoryPath();
        if (projectPath != null && !projectPath.isEmpty()) {
            projectPath = " - Project: " + projectPath;
            message = projectPath;
        }

        String queueName = lambdaRunner.getQueueName();
        if (queueName != null && !queueName.isEmpty()) {
            queueName = " - Queue: " + queueName;
            if (message == null) {
                message = queueName;
            } else {
                message = message + System.lineSeparator() + queueName;
            }
        }

        RunningType runningType = lambdaRunner.getRunningType();
        ProjectMode mode = runningType == null ? null : runningType.getMode();
        if (mode != null) {
            String modeName = " - Mode: " + mode.toString();
            if (message == null) {
                message = modeName;
            } else {
                message = message + System.lineSeparator() + modeName;
            }
        }

        String typeName = runningType == null ? null : runningType.toString();
        if (typeName != null && !typeName.isEmpty()) {
            typeName = " - Type: " + typeName;
            if (message == null) {
                message = typeName;
            } else {
                message = message + System.lineSeparator() + typeName;
            }
        }

        alert.setContentText(message);

        // show() does not block, unlike the showAndWait calls in the other dialogs, so the alert
        // is displayed without waiting inside the runLater task.
        alert.show();
    }
}
