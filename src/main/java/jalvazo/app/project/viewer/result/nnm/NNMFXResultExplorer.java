/*
 * Result explorer for NNM projects. It reads the project's log file, either for a finished project
 * or while an SSH job is calculating, and feeds it to a parser built on the project property. When
 * a calculating SSH job reaches DONE, it marks the job as finished, shows a dialog if the job did
 * not end normally and updates the project status. Buttons are refreshed by key through
 * updateButton, with a lambda that builds each wrapper; movie buttons come from factories gathered
 * across refreshes.
 */
package jalvazo.app.project.viewer.result.nnm;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultExplorer;
import jalvazo.app.project.viewer.result.nnm.graph.NNMFXAdoptedButton;
import jalvazo.app.project.viewer.result.nnm.graph.NNMFXEnergyButton;
import jalvazo.app.project.viewer.result.nnm.log.NNMFXErrorButton;
import jalvazo.app.project.viewer.result.nnm.log.NNMFXInputButton;
import jalvazo.app.project.viewer.result.nnm.log.NNMFXOutputButton;
import jalvazo.app.project.viewer.result.nnm.movie.NNMFXMovieButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobStatus;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.property.nnm.NNMProjectProperty;
import jalvazo.project.property.nnm.movie.NNMProjectMovieFactory;
import jalvazo.project.property.nnm.movie.NNMProjectMovies;
import jalvazo.run.nnm.NNMRunningNode;
import jalvazo.run.parser.nnm.NNMLogParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NNMFXResultExplorer extends NLFXResultExplorer<NNMProject> {

    /**
     * Gathers every movie factory seen across calls to updateMovieButtons. An equal factory
     * replaces the one already held, but entries are never removed here, so buttons for factories
     * that vanish from the project are still updated.
     */
    private List<NNMProjectMovieFactory> movieFactoryList;

    public NNMFXResultExplorer(NLFXProjectController projectController, NNMProject project) {
        super(projectController, project);

        this.movieFactoryList = new ArrayList<>();
    }

    @Override
    protected void loadLogOnNotRunning(TrackedFile directory, SSHServer sshServer) {
        this.parseLogFile(directory, sshServer);
    }

    @Override
    protected void loadLogOnSSHServer(TrackedFile directory, SSHJob<?> sshJob) {
        // Only jobs still flagged as calculating are read; once the job is marked done below,
        // later calls return here.
        if (sshJob == null || !sshJob.isCalculating()) {
            return;
        }

        SSHServer sshServer = sshJob.getServer();
        if (sshServer == null) {
            return;
        }

        if (directory == null) {
            return;
        }

        // The log is parsed on each call while the job is calculating, before checking whether it
        // is done.
        this.parseLogFile(directory, sshServer);

        if (sshJob.getStatus() != SSHJobStatus.DONE) {
            return;
        }

        // The flag is cleared before the checks, so the done handling, including any error dialog,
        // runs only once per job.
        sshJob.setCalculating(false);

        if (!this.isSSHJobNormallyDone(sshJob, directory)) {
            this.showSSHJobErrorDialog(sshJob, directory);
        }

        NNMRunningNode.setProjectStatus(this.getProject());
    }

    private void parseLogFile(TrackedFile directory, SSHServer sshServer) {
        if (directory == null) {
            return;
        }

        String logName = this.getProject().getLogFileName();
        // A null or blank log name means there is no log to parse.
        logName = logName == null ? null : logName.trim();

        // The log is looked up inside the result directory.
        TrackedFile logFile = logName == null || logName.isEmpty() ? null : new TrackedFile(directory, logName);
        if (logFile == null) {
            return;
        }

        // The factory picks how to reach the file from the file and the server; the server is null
        // for a project that is not running.
        Filoide logFiloide = FiloideFactory.getInstance().getFiloide(logFile, sshServer);
        if (logFiloide == null) {
            return;
        }

        NNMProjectProperty property = this.getProject().getProperty();
        if (property == null) {
            return;
        }

        NNMLogParser parser = new NNMLogParser(property);
        // A path that is not a file is skipped, and parse errors are printed and otherwise
        // ignored.
        if (logFiloide.isFile()) {
            try {
                parser.parse(logFiloide);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void updateButtons(NLFXProjectController projectController, NNMProject project) {
        if (projectController == null || project == null) {
            return;
        }

        this.updateLogButtons(projectController, project);
        this.updateGraphButtons(projectController, project);
        this.updateMovieButtons(projectController, project);
    }

    private void updateLogButtons(NLFXProjectController projectController, NNMProject project) {
        // Each key names one button, and the lambda defers building its wrapper to updateButton.
        this.updateButton("NNMFXInputButton", () -> NNMFXInputButton.getWrapper(projectController, project));
        this.updateButton("NNMFXOutputButton", () -> NNMFXOutputButton.getWrapper(projectController, project));
        this.updateButton("NNMFXErrorButton", () -> NNMFXErrorButton.getWrapper(projectController, project));
    }

    private void updateGraphButtons(NLFXProjectController projectController, NNMProject project) {
        this.updateButton("NNMFXAdoptedButton", () -> NNMFXAdoptedButton.getWrapper(projectController, project));
        this.updateButton("NNMFXEnergyButton", () -> NNMFXEnergyButton.getWrapper(projectController, project));
    }

    private void updateMovieButtons(NLFXProjectController projectController, NNMProject project) {
        NNMProjectProperty projectProperty = project == null ? null : project.getProperty();
        if (projectProperty == null) {
            return;
        }

        NNMProjectMovies projectMovies = projectProperty.getMovies();
        if (projectMovies == null) {
            return;
        }

        List<NNMProjectMovieFactory> movieFactoryList = projectMovies.listMovieFactory();
        if (movieFactoryList == null || movieFactoryList.isEmpty()) {
            // skip
        } else {
            for (NNMProjectMovieFactory movieFactory : movieFactoryList) {
                if (movieFactory == null) {
                    continue;
                }

                // An equal factory replaces the one already held, keeping one entry per equal
                // factory; the sort below relies on NNMProjectMovieFactory being Comparable.
                int index = this.movieFactoryList.indexOf(movieFactory);
                if (index > -1) {
                    this.movieFactoryList.remove(index);
                }
                this.movieFactoryList.add(movieFactory);
            }
        }

        Collections.sort(this.movieFactoryList);

        for (NNMProjectMovieFactory movieFactory : this.movieFactoryList) {
            if (movieFactory == null) {
                continue;
            }

            String name = movieFactory.toString();
            if (name == null || name.isEmpty()) {
                continue;
            }

            // Each movie button is keyed by its factory's toString, so factories with the same
            // text share one key.
            this.updateButton("NNMFXMovieButton#" + name, () -> NNMFXMovieButton.getWrapper(projectController, project, movieFactory));
        }
    }
}
