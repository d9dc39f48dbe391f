/*
 * the result explorer for LAMMPS projects. Whether or not a calculation is running, it hands the
 * project's log file, locally or through the SSH server, to an LMLogParser built on the project's
 * property. While an SSH job is calculating, each call parses the log again. Once the job reports
 * DONE, it marks the job as no longer calculating, shows an error dialog if the job did not end
 * normally, and updates the project status. updateButtons registers each button under its own key
 * string.
 */
package jalvazo.app.project.viewer.result.lammps;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultExplorer;
import jalvazo.app.project.viewer.result.lammps.graph.energy.LMFXEnthalpyButton;
import jalvazo.app.project.viewer.result.lammps.graph.energy.LMFXKinEngButton;
import jalvazo.app.project.viewer.result.lammps.graph.energy.LMFXPotEngButton;
import jalvazo.app.project.viewer.result.lammps.graph.energy.LMFXTotEngButton;
import jalvazo.app.project.viewer.result.lammps.log.LMFXLogButton;
import jalvazo.app.project.viewer.result.lammps.movie.LMFXMovieButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobStatus;
import jalvazo.project.lammps.LMProject;
import jalvazo.run.lammps.LMRunningNode;
import jalvazo.run.parser.lammps.LMLogParser;

import java.io.IOException;

// the results of LAMMPS: IN, LOG, ERR, the graphs of the energies and the movie of an xyz dump
public final class LMFXResultExplorer extends NLFXResultExplorer<LMProject> {

    public LMFXResultExplorer(NLFXProjectController projectController, LMProject project) {
        super(projectController, project);
    }

    @Override
    protected void loadLogOnNotRunning(TrackedFile directory, SSHServer sshServer) {
        // with no running job, the log is parsed once per call from the directory given, through
        // the server given.
        this.parseLogFile(directory, sshServer);
    }

    @Override
    protected void loadLogOnSSHServer(TrackedFile directory, SSHJob<?> sshJob) {
        // a job already marked as not calculating returns here, so the completion steps below run
        // only on the first call after DONE.
        if (sshJob == null || !sshJob.isCalculating() || sshJob.getServer() == null || directory == null) {
            return;
        }

        // the log is parsed on every call while the job runs, not only once it is done.
        this.parseLogFile(directory, sshJob.getServer());

        // a job that is not yet DONE is checked again on a later call.
        if (sshJob.getStatus() != SSHJobStatus.DONE) {
            return;
        }

        // clearing the flag before the checks below is what makes the guard at the top stop later
        // calls.
        sshJob.setCalculating(false);

        if (!this.isSSHJobNormallyDone(sshJob, directory)) {
            this.showSSHJobErrorDialog(sshJob, directory);
        }

        // the project status is updated whether the job ended normally or not.
        LMRunningNode.setProjectStatus(this.getProject());
    }

    private void parseLogFile(TrackedFile directory, SSHServer sshServer) {
        String logName = this.getProject().getLogFileName();
        // a null directory or a null log name leaves nothing to parse; a missing log file is
        // skipped without a message.
        TrackedFile logFile = directory == null || logName == null ? null : new TrackedFile(directory, logName);
        Filoide logFiloide = logFile == null ? null : FiloideFactory.getInstance().getFiloide(logFile, sshServer);
        if (logFiloide == null || !logFiloide.isFile()) {
            return;
        }

        try {
            new LMLogParser(this.getProject().getProperty()).parse(logFiloide);
        } catch (IOException e) {
            // a parse error is only printed, and the explorer goes on.
            e.printStackTrace();
        }
    }

    @Override
    protected void updateButtons(NLFXProjectController projectController, LMProject project) {
        if (projectController == null || project == null) {
            return;
        }

        // each log kind gets its own key, "LMFXLogButton#" followed by the kind's string. The
        // lambdas call getWrapper only when updateButton invokes them.
        for (LMFXLogButton.Kind kind : LMFXLogButton.Kind.values()) {
            this.updateButton("LMFXLogButton#" + kind, () -> LMFXLogButton.getWrapper(projectController, project, kind));
        }

        this.updateButton("LMFXPotEngButton", () -> LMFXPotEngButton.getWrapper(projectController, project));
        this.updateButton("LMFXKinEngButton", () -> LMFXKinEngButton.getWrapper(projectController, project));
        this.updateButton("LMFXTotEngButton", () -> LMFXTotEngButton.getWrapper(projectController, project));
        this.updateButton("LMFXEnthalpyButton", () -> LMFXEnthalpyButton.getWrapper(projectController, project));
        this.updateButton("LMFXMovieButton", () -> LMFXMovieButton.getWrapper(projectController, project));
    }
}
