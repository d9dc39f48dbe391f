/*
 * Shows the results of an NNP project: it decides which log files to parse and refreshes the
 * result buttons. When no job is running, loadLogOnNotRunning looks in the result directory for
 * one log per running type. It hands each type it finds to parseLogFiles, which then evaluates the
 * running conditions afresh. While an SSH job is calculating, loadLogOnSSHServer parses using the
 * conditions stored in the project status; once the job is done, it clears the job's calculating
 * flag and updates the project status. updateButtons refreshes five button groups in a fixed
 * order, each button under its own string key.
 */
package jalvazo.app.project.viewer.result.nnp;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultExplorer;
import jalvazo.app.project.viewer.result.nnp.forcefield.NNPFXForceFieldButton;
import jalvazo.app.project.viewer.result.nnp.graph.classical.NNPFXPotentialButton;
import jalvazo.app.project.viewer.result.nnp.graph.rmse.NNPFXRmseChargeButton;
import jalvazo.app.project.viewer.result.nnp.graph.rmse.NNPFXRmseEnergyButton;
import jalvazo.app.project.viewer.result.nnp.graph.rmse.NNPFXRmseForceButton;
import jalvazo.app.project.viewer.result.nnp.graph.tested.NNPFXTestedChargeButton;
import jalvazo.app.project.viewer.result.nnp.graph.tested.NNPFXTestedEnergyButton;
import jalvazo.app.project.viewer.result.nnp.graph.tested.NNPFXTestedForceButton;
import jalvazo.app.project.viewer.result.nnp.log.NNPFXBehlerButton;
import jalvazo.app.project.viewer.result.nnp.log.NNPFXErrorButton;
import jalvazo.app.project.viewer.result.nnp.log.NNPFXInputButton;
import jalvazo.app.project.viewer.result.nnp.log.NNPFXOutputButton;
import jalvazo.app.project.viewer.result.nnp.progress.NNPFXClassicalProgressButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobStatus;
import jalvazo.input.nnp.NNPInput;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.project.property.nnp.NNPProjectStatus;
import jalvazo.run.nnp.NNPFXInputFactory;
import jalvazo.run.nnp.NNPInputBean;
import jalvazo.run.nnp.NNPRunningCondition;
import jalvazo.run.nnp.type.NNPRunningType;
import jalvazo.run.parser.nnp.NNPLogParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.Node;

public final class NNPFXResultExplorer extends NLFXResultExplorer<NNPProject> {

    public NNPFXResultExplorer(NLFXProjectController projectController, NNPProject project) {
        super(projectController, project);

        Node node = this.getNode();
        if (node != null) {
            // setStyle replaces the node's whole inline style string, so any inline style set
            // earlier on this node is dropped.
            node.setStyle("-fx-opacity: 0.92");
        }
    }

    @Override
    protected void loadLogOnNotRunning(TrackedFile directory, SSHServer sshServer) {
        // With no directory there is nowhere to look for logs, so nothing is parsed.
        if (directory == null) {
            return;
        }

        // extList and nnpTypeList are parallel: the names in extList[i] are the candidate log
        // extensions for nnpTypeList[i], tried in order, so Training looks for the classical log
        // before the train log.
        String[][] extList = { {"classical", "train"}, {"test"}};
        NNPRunningType[] nnpTypeList = {NNPRunningType.Training, NNPRunningType.Testing};

        // Guards the pairing above: editing one array without the other throws here instead of
        // silently matching extensions to the wrong type.
        if (extList.length != nnpTypeList.length) {
            throw new RuntimeException("extList.length != nnpTypeList.length");
        }

        int numLogs = extList.length;

        List<NNPFiloideWrapper> filoideWrappers = new ArrayList<>();
        for (int i = 0; i < numLogs; i++) {
            String[] exts = extList[i];
            if (exts == null || exts.length < 1) {
                continue;
            }

            NNPRunningType nnpType = nnpTypeList[i];
            if (nnpType == null) {
                continue;
            }

            // Because of the break after the first existing file, each running type adds at most
            // one wrapper; if the classical log is missing but the train log exists, Training is
            // recorded once, through the train log.
            for (String ext : exts) {
                if (ext == null || ext.isEmpty()) {
                    continue;
                }

                String name = this.getProject().getLogFileName(ext);
                if (name == null || name.isEmpty()) {
                    continue;
                }

                TrackedFile file = new TrackedFile(directory, name);
                Filoide filoide = FiloideFactory.getInstance().getFiloide(file, sshServer);
                // A name that does not resolve to an existing file on the server is skipped, and
                // the next extension is tried.
                if (filoide == null || !filoide.isFile()) {
                    continue;
                }

                filoideWrappers.add(new NNPFiloideWrapper(filoide, nnpType));
                break;
            }
        }

        if (filoideWrappers.isEmpty()) {
            return;
        }

        // Orders the wrappers by the ordering FiloideWrapper defines, which sets the order in
        // which the types are parsed below.
        Collections.sort(filoideWrappers);

        for (NNPFiloideWrapper filoideWrapper : filoideWrappers) {
            NNPRunningType nnpType = filoideWrapper == null ? null : filoideWrapper.getNNPType();
            if (nnpType != null) {
                // renewConditions is true here, so the current input decides which commands' logs
                // are parsed, not a stored status.
                this.parseLogFiles(directory, sshServer, nnpType, true);
            }
        }
    }

    @Override
    protected void loadLogOnSSHServer(TrackedFile directory, SSHJob<?> sshJob) {
        // Only jobs still flagged as calculating are polled; once the job finishes, this method
        // clears that flag, so later calls return here.
        if (sshJob == null || (!(sshJob.isCalculating()))) {
            return;
        }

        SSHServer sshServer = sshJob.getServer();
        if (sshServer == null) {
            return;
        }

        if (directory == null) {
            return;
        }

        // The job's type property names a running type; a missing or empty property stops here,
        // while an unknown name falls back to Training below.
        String type = sshJob.getProperty("type");
        if (type == null || type.isEmpty()) {
            return;
        }

        NNPRunningType nnpType = null;
        try {
            // valueOf throws IllegalArgumentException for a name that matches no constant, such as
            // a misspelled type; the trace is printed and Training is used instead.
            nnpType = NNPRunningType.valueOf(type);
        } catch (Exception e) {
            e.printStackTrace();
            nnpType = null;
        }
        if (nnpType == null) {
            nnpType = NNPRunningType.Training;
        }

        // Uses the running conditions saved in the project status; if parsing cannot start, the
        // job is left untouched and is tried again on the next call.
        boolean parsed = this.parseLogFiles(directory, sshServer, nnpType, false);
        if (!parsed) {
            return;
        }

        // Logs are parsed on every call while the job runs, but the completion steps below run
        // only once the job reports DONE.
        if (sshJob.getStatus() != SSHJobStatus.DONE) {
            return;
        }

        // Clearing the flag before the check makes later polls return early, so the error dialog
        // is shown once rather than on every call.
        sshJob.setCalculating(false);
        if (!this.isSSHJobNormallyDone(sshJob, directory)) {
            this.showSSHJobErrorDialog(sshJob, directory);
        }

        // Runs whether or not the job ended normally, so the project status is updated even after
        // the error dialog.
        nnpType.setProjectStatus(this.getProject());
    }

    /**
     * Parses the log of each command of nnpType that is selected to run. Returns false only when
     * setup fails: no directory, type, input, conditions, log names or parsers, or too few of
     * them. Missing log files and parser IOExceptions are skipped and still give true.
     */
    private boolean parseLogFiles(TrackedFile directory, SSHServer sshServer,
            NNPRunningType nnpType, boolean renewConditions) {
        if (directory == null) {
            return false;
        }

        if (nnpType == null) {
            return false;
        }

        // The input is built in both modes, so a null input bean returns false even when stored
        // conditions would be used.
        NNPInputBean inputBean = (new NNPFXInputFactory(nnpType)).getInput(this.getProject());
        if (inputBean == null) {
            return false;
        }
        NNPInput input = inputBean.getInput();

        int numCommands = 0;
        List<NNPRunningCondition> conditionList = null;
        boolean[] runningConds = null;
        // The command count comes from the type's condition list when renewing, and from the
        // stored boolean array otherwise; both are indexed the same way as the log names and
        // parsers.
        if (renewConditions) {
            conditionList = nnpType.getConditionList();
            if (conditionList == null || conditionList.isEmpty()) {
                return false;
            }
            numCommands = conditionList.size();

        } else {
            NNPProjectProperty projectProperty = this.getProject().getProperty();
            NNPProjectStatus projectStatus = projectProperty == null
                    ? null : projectProperty.getStatus();

            runningConds = projectStatus == null ? null : projectStatus.getRunningConditions();
            if (runningConds == null || runningConds.length < 1) {
                return false;
            }
            numCommands = runningConds.length;
        }

        List<String> logNameList = nnpType.getLogNameList(this.getProject());
        if (logNameList == null || logNameList.isEmpty()) {
            return false;
        }

        List<NNPLogParser> parserList = nnpType.getParserList(this.getProject());
        if (parserList == null || parserList.isEmpty()) {
            return false;
        }

        // Log names and parsers are matched to commands by index, so each list needs at least
        // numCommands entries, and extra entries are ignored; for example, three commands with
        // only two parsers returns false without parsing anything.
        if (logNameList.size() < numCommands || parserList.size() < numCommands) {
            return false;
        }

        for (int i = 0; i < numCommands; i++) {
            String logName = logNameList.get(i);
            logName = logName == null ? null : logName.trim();
            if (logName == null || logName.isEmpty()) {
                continue;
            }

            NNPLogParser parser = parserList.get(i);
            if (parser == null) {
                continue;
            }

            // Example: stored conditions {true, false, true} parse only the logs at index 0 and 2;
            // when renewing, each condition decides from the input instead.
            if (renewConditions) {
                NNPRunningCondition condition = conditionList.get(i);
                if (condition == null) {
                    continue;
                }
                if (!(condition.toRun(input))) {
                    continue;
                }

            } else {
                if (!(runningConds[i])) {
                    continue;
                }
            }

            TrackedFile logFile = new TrackedFile(directory, logName);
            Filoide logFiloide = FiloideFactory.getInstance().getFiloide(logFile, sshServer);
            // A log that does not exist yet, such as one for a command that has not started, is
            // skipped.
            if (logFiloide == null || !(logFiloide.isFile())) {
                continue;
            }

            try {
                // An IOException skips only this log; the remaining logs are still parsed.
                parser.parse(logFiloide);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    @Override
    protected void updateButtons(NLFXProjectController projectController, NNPProject project) {
        // The five groups are refreshed in the order below; if either argument is null, none of
        // them are.
        if (projectController == null || project == null) {
            return;
        }

        this.updateLogButtons(projectController, project);

        this.updateTrainingButtons(projectController, project);

        this.updateClassicalButtons(projectController, project);

        this.updateTestingButtons(projectController, project);

        this.updateForceFieldButtons(projectController, project);
    }

    private void updateLogButtons(NLFXProjectController projectController, NNPProject project) {
        // Each key names one button for updateButton, and the supplier builds that button's
        // wrapper from the captured controller and project.
        this.updateButton("NNPFXInputButton", () -> {
            return NNPFXInputButton.getWrapper(projectController, project);
        });

        this.updateButton("NNPFXBehlerButton", () -> {
            return NNPFXBehlerButton.getWrapper(projectController, project);
        });

        // Output and error buttons are made per extension, with the extension appended after '#'
        // to keep keys distinct: four extensions give eight keys, such as
        // NNPFXOutputButton#train_q. This list includes train_q, which the log search in
        // loadLogOnNotRunning does not try.
        String[] extList = {"classical", "train", "train_q", "test"};
        for (String ext : extList) {
            this.updateButton("NNPFXOutputButton#" + ext, () -> {
                return NNPFXOutputButton.getWrapper(projectController, project, ext);
            });
        }

        for (String ext : extList) {
            this.updateButton("NNPFXErrorButton#" + ext, () -> {
                return NNPFXErrorButton.getWrapper(projectController, project, ext);
            });
        }
    }

    private void updateTrainingButtons(NLFXProjectController projectController, NNPProject project) {
        this.updateButton("NNPFXRmseEnergyButton", () -> {
            return NNPFXRmseEnergyButton.getWrapper(projectController, project);
        });

        this.updateButton("NNPFXRmseForceButton", () -> {
            return NNPFXRmseForceButton.getWrapper(projectController, project);
        });

        this.updateButton("NNPFXRmseChargeButton", () -> {
            return NNPFXRmseChargeButton.getWrapper(projectController, project);
        });
    }

    private void updateClassicalButtons(NLFXProjectController projectController, NNPProject project) {
        this.updateButton("NNPFXClassicalProgressButton", () -> {
            return NNPFXClassicalProgressButton.getWrapper(projectController, project);
        });

        this.updateButton("NNPFXPotentialButton", () -> {
            return NNPFXPotentialButton.getWrapper(projectController, project);
        });
    }

    private void updateTestingButtons(NLFXProjectController projectController, NNPProject project) {
        this.updateButton("NNPFXTestedEnergyButton", () -> {
            return NNPFXTestedEnergyButton.getWrapper(projectController, project);
        });

        this.updateButton("NNPFXTestedForceButton", () -> {
            return NNPFXTestedForceButton.getWrapper(projectController, project);
        });

        this.updateButton("NNPFXTestedChargeButton", () -> {
            return NNPFXTestedChargeButton.getWrapper(projectController, project);
        });
    }

    private void updateForceFieldButtons(NLFXProjectController projectController, NNPProject project) {
        this.updateButton("NNPFXForceFieldButton", () -> {
            return NNPFXForceFieldButton.getWrapper(projectController, project);
        });
    }
}
