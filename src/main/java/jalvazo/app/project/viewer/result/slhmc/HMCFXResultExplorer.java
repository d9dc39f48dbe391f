/*
 * Finds an HMC project's log file, reads it through a Filoide built for the project's SSH server,
 * and passes it to HMCLogParser. It also registers this explorer's result buttons. The two log
 * hooks from NLFXResultExplorer both end in parseLogFile. The SSH-job hook also handles the job's
 * end: it clears the job's calculating flag, shows a dialog if the job did not end normally, and
 * refreshes the project status. updateButtons registers every button the same way, pairing a
 * string id with a lambda that asks the button class for its wrapper, grouped as log, FPMD,
 * per-DFT, per-train, movie, export and progress.
 */
package jalvazo.app.project.viewer.result.slhmc;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultExplorer;
import jalvazo.app.project.viewer.result.slhmc.export.HMCFXForceFieldButton;
import jalvazo.app.project.viewer.result.slhmc.export.HMCFXTrainingDataButton;
import jalvazo.app.project.viewer.result.slhmc.graph.fpmd.HMCFXFpmdKinEngButton;
import jalvazo.app.project.viewer.result.slhmc.graph.fpmd.HMCFXFpmdPotEngButton;
import jalvazo.app.project.viewer.result.slhmc.graph.fpmd.HMCFXFpmdTempButton;
import jalvazo.app.project.viewer.result.slhmc.graph.fpmd.HMCFXFpmdTotEngButton;
import jalvazo.app.project.viewer.result.slhmc.graph.perdft.HMCFXPerDftDensityButton;
import jalvazo.app.project.viewer.result.slhmc.graph.perdft.HMCFXPerDftErrEngButton;
import jalvazo.app.project.viewer.result.slhmc.graph.perdft.HMCFXPerDftKinEngButton;
import jalvazo.app.project.viewer.result.slhmc.graph.perdft.HMCFXPerDftPotEngButton;
import jalvazo.app.project.viewer.result.slhmc.graph.perdft.HMCFXPerDftTempButton;
import jalvazo.app.project.viewer.result.slhmc.graph.perdft.HMCFXPerDftTotEngNPTButton;
import jalvazo.app.project.viewer.result.slhmc.graph.perdft.HMCFXPerDftTotEngNVTButton;
import jalvazo.app.project.viewer.result.slhmc.graph.perdft.HMCFXPerDftVolumeButton;
import jalvazo.app.project.viewer.result.slhmc.graph.pertrain.HMCFXPerTrainAcceptedButton;
import jalvazo.app.project.viewer.result.slhmc.graph.pertrain.HMCFXPerTrainDensityButton;
import jalvazo.app.project.viewer.result.slhmc.graph.pertrain.HMCFXPerTrainMaeEngButton;
import jalvazo.app.project.viewer.result.slhmc.graph.pertrain.HMCFXPerTrainTimeStepButton;
import jalvazo.app.project.viewer.result.slhmc.graph.pertrain.HMCFXPerTrainVolumeButton;
import jalvazo.app.project.viewer.result.slhmc.log.HMCFXCrashButton;
import jalvazo.app.project.viewer.result.slhmc.log.HMCFXErrorButton;
import jalvazo.app.project.viewer.result.slhmc.log.HMCFXInputButton;
import jalvazo.app.project.viewer.result.slhmc.log.HMCFXOutputButton;
import jalvazo.app.project.viewer.result.slhmc.movie.HMCFXMovieButton;
import jalvazo.app.project.viewer.result.slhmc.progress.HMCFXProgressButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobStatus;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.run.parser.slhmc.HMCLogParser;
import jalvazo.run.slhmc.HMCRunningNode;

import java.io.IOException;

/**
 * Specialises the generic result explorer for HMCProject; it adds no fields, so all its state
 * comes from the base class and the project.
 */
public final class HMCFXResultExplorer extends NLFXResultExplorer<HMCProject> {

    public HMCFXResultExplorer(NLFXProjectController projectController, HMCProject project) {
        super(projectController, project);
    }

    @Override
    protected void loadLogOnNotRunning(TrackedFile directory, SSHServer sshServer) {
        // This path has no job checks: the log is parsed with whatever server is passed in, and
        // parseLogFile itself returns early when the directory is null.
        this.parseLogFile(directory, sshServer);
    }

    @Override
    protected void loadLogOnSSHServer(TrackedFile directory, SSHJob<?> sshJob) {
        // Each guard below returns silently, so a missing job, server or directory simply leaves
        // the log unparsed for this call.
        if (sshJob == null) {
            return;
        }
        // Once a job has been seen as DONE, the calculating flag is cleared further down, so later
        // calls stop here and the end-of-job steps run at most once per job.
        if (!(sshJob.isCalculating())) {
            return;
        }

        SSHServer sshServer = sshJob.getServer();
        if (sshServer == null) {
            return;
        }

        if (directory == null) {
            return;
        }

        // Parsing comes before the status check, so the call that first sees DONE still reads the
        // final contents of the log.
        this.parseLogFile(directory, sshServer);

        SSHJobStatus status = sshJob.getStatus();
        if (status != SSHJobStatus.DONE) {
            return;
        }

        // The flag is cleared before the error dialog and the status update, so those steps are
        // not repeated on the next poll.
        sshJob.setCalculating(false);

        // The dialog is shown only when the job did not end normally, while the project status
        // below is refreshed in both cases.
        if (!isSSHJobNormallyDone(sshJob, directory)) {
            showSSHJobErrorDialog(sshJob, directory);
        }

        HMCRunningNode.setProjectStatus(this.getProject());
    }

    /**
     * Produces no return value: its only effect is whatever HMCLogParser.parse does, and every
     * missing piece along the way ends the method quietly.
     */
    private void parseLogFile(TrackedFile directory, SSHServer sshServer) {
        if (directory == null) {
            return;
        }

        String logName = this.getProject().getLogFileName();
        // The name is trimmed, and a null or blank result means no log file is built; for example,
        // " run.log " becomes "run.log", while "   " becomes empty and nothing is parsed.
        logName = (logName == null) ? null : logName.trim();

        TrackedFile logFile = (logName == null || logName.isEmpty()) ? null : new TrackedFile(directory, logName);
        if (logFile == null) {
            return;
        }

        // The same TrackedFile is resolved against the given server, so the Filoide may stand for
        // a local or a remote file depending on that argument.
        Filoide logFiloide = FiloideFactory.getInstance().getFiloide(logFile, sshServer);
        if (logFiloide == null) {
            return;
        }

        HMCProjectProperty property = this.getProject().getProperty();
        if (property == null) {
            return;
        }

        // The parser takes its settings from the project property, which is why a null property
        // ends the method before this point.
        HMCLogParser parser = new HMCLogParser(property);
        // A directory or a file that does not exist is skipped, and an IOException is only
        // printed, so a failed read never reaches the caller.
        if (logFiloide.isFile()) {
            try {
                parser.parse(logFiloide);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void updateButtons(NLFXProjectController projectController, HMCProject project) {
        // Both arguments are captured by every lambda below, so they are checked once here rather
        // than in each helper.
        if (projectController == null || project == null) {
            return;
        }

        // Each id matches the simple name of the button class its lambda builds. A getWrapper call
        // may return null; for the force-field export, it does so when the exported file is
        // missing or empty.
        this.updateLogButtons(projectController, project);
        this.updateFpmdButtons(projectController, project);
        this.updatePerDftButtons(projectController, project);
        this.updatePerTrainButtons(projectController, project);
        this.updateMovieButtons(projectController, project);

        this.updateExportButtons(projectController, project);

        this.updateProgressButtons(projectController, project);
    }

    /**
     * Log buttons: crash, input, output and error, registered in that order.
     */
    private void updateLogButtons(NLFXProjectController projectController, HMCProject project) {
        final String idCrashFile = "HMCFXCrashButton";
        this.updateButton(idCrashFile, () -> {
            return HMCFXCrashButton.getWrapper(projectController, project);
        });

        final String idInputFile = "HMCFXInputButton";
        this.updateButton(idInputFile, () -> {
            return HMCFXInputButton.getWrapper(projectController, project);
        });

        final String idOutputFile = "HMCFXOutputButton";
        this.updateButton(idOutputFile, () -> {
            return HMCFXOutputButton.getWrapper(projectController, project);
        });

        final String idErrorFile = "HMCFXErrorButton";
        this.updateButton(idErrorFile, () -> {
            return HMCFXErrorButton.getWrapper(projectController, project);
        });
    }

    /**
     * FPMD graph buttons for kinetic, potential and total energy and temperature.
     */
    private void updateFpmdButtons(NLFXProjectController projectController, HMCProject project) {
        final String idFpmdKinEng = "HMCFXFpmdKinEngButton";
        this.updateButton(idFpmdKinEng, () -> {
            return HMCFXFpmdKinEngButton.getWrapper(projectController, project);
        });

        final String idFpmdPotEng = "HMCFXFpmdPotEngButton";
        this.updateButton(idFpmdPotEng, () -> {
            return HMCFXFpmdPotEngButton.getWrapper(projectController, project);
        });

        final String idFpmdTotEng = "HMCFXFpmdTotEngButton";
        this.updateButton(idFpmdTotEng, () -> {
            return HMCFXFpmdTotEngButton.getWrapper(projectController, project);
        });

        final String idFpmdTemp = "HMCFXFpmdTempButton";
        this.updateButton(idFpmdTemp, () -> {
            return HMCFXFpmdTempButton.getWrapper(projectController, project);
        });
    }

    /**
     * Per-DFT graph buttons; the NVT and NPT total-energy plots are separate classes with separate
     * ids.
     */
    private void updatePerDftButtons(NLFXProjectController projectController, HMCProject project) {
        final String idPerDftKinEng = "HMCFXPerDftKinEngButton";
        this.updateButton(idPerDftKinEng, () -> {
            return HMCFXPerDftKinEngButton.getWrapper(projectController, project);
        });

        final String idPerDftPotEng = "HMCFXPerDftPotEngButton";
        this.updateButton(idPerDftPotEng, () -> {
            return HMCFXPerDftPotEngButton.getWrapper(projectController, project);
        });

        final String idPerDftTotEngNVT = "HMCFXPerDftTotEngNVTButton";
        this.updateButton(idPerDftTotEngNVT, () -> {
            return HMCFXPerDftTotEngNVTButton.getWrapper(projectController, project);
        });

        final String idPerDftTotEngNPT = "HMCFXPerDftTotEngNPTButton";
        this.updateButton(idPerDftTotEngNPT, () -> {
            return HMCFXPerDftTotEngNPTButton.getWrapper(projectController, project);
        });

        final String idPerDftErrEng = "HMCFXPerDftErrEngButton";
        this.updateButton(idPerDftErrEng, () -> {
            return HMCFXPerDftErrEngButton.getWrapper(projectController, project);
        });

        final String idPerDftTemp = "HMCFXPerDftTempButton";
        this.updateButton(idPerDftTemp, () -> {
            return HMCFXPerDftTempButton.getWrapper(projectController, project);
        });

        final String idPerDftVolume = "HMCFXPerDftVolumeButton";
        this.updateButton(idPerDftVolume, () -> {
            return HMCFXPerDftVolumeButton.getWrapper(projectController, project);
        });

        final String idPerDftDensity = "HMCFXPerDftDensityButton";
        this.updateButton(idPerDftDensity, () -> {
            return HMCFXPerDftDensityButton.getWrapper(projectController, project);
        });
    }

    /**
     * Per-train graph buttons for accepted count, MAE of energy, time step, volume and density.
     */
    private void updatePerTrainButtons(NLFXProjectController projectController, HMCProject project) {
        final String idPerTrainAccepted = "HMCFXPerTrainAcceptedButton";
        this.updateButton(idPerTrainAccepted, () -> {
            return HMCFXPerTrainAcceptedButton.getWrapper(projectController, project);
        });

        final String idPerTrainMaeEng = "HMCFXPerTrainMaeEngButton";
        this.updateButton(idPerTrainMaeEng, () -> {
            return HMCFXPerTrainMaeEngButton.getWrapper(projectController, project);
        });

        final String idPerTrainTimeStep = "HMCFXPerTrainTimeStepButton";
        this.updateButton(idPerTrainTimeStep, () -> {
            return HMCFXPerTrainTimeStepButton.getWrapper(projectController, project);
        });

        final String idPerTrainVolume = "HMCFXPerTrainVolumeButton";
        this.updateButton(idPerTrainVolume, () -> {
            return HMCFXPerTrainVolumeButton.getWrapper(projectController, project);
        });

        final String idPerTrainDensity = "HMCFXPerTrainDensityButton";
        this.updateButton(idPerTrainDensity, () -> {
            return HMCFXPerTrainDensityButton.getWrapper(projectController, project);
        });
    }

    /**
     * A single movie button.
     */
    private void updateMovieButtons(NLFXProjectController projectController, HMCProject project) {
        final String idMovie = "HMCFXMovieButton";
        this.updateButton(idMovie, () -> {
            return HMCFXMovieButton.getWrapper(projectController, project);
        });
    }

    /**
     * Export buttons for the force-field file and the training data.
     */
    private void updateExportButtons(NLFXProjectController projectController, HMCProject project) {
        final String idForceField = "HMCFXForceFieldButton";
        this.updateButton(idForceField, () -> {
            return HMCFXForceFieldButton.getWrapper(projectController, project);
        });

        final String idTrainingData = "HMCFXTrainingDataButton";
        this.updateButton(idTrainingData, () -> {
            return HMCFXTrainingDataButton.getWrapper(projectController, project);
        });
    }

    /**
     * A single progress button, registered last.
     */
    private void updateProgressButtons(NLFXProjectController projectController, HMCProject project) {
        final String idProgress = "HMCFXProgressButton";
        this.updateButton(idProgress, () -> {
            return HMCFXProgressButton.getWrapper(projectController, project);
        });
    }
}
