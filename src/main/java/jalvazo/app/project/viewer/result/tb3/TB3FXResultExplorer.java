/*
 * Finds, parses and post-processes the log files of a TB3 project's runs, and refreshes the
 * result-viewer buttons for that project. Two entry points parse logs. One handles a project with
 * no running job: it probes for the newest SCF, OPT, DOS and BAND logs. The other handles a job
 * that is still calculating on an SSH server: it parses that job's logs and, once the job is DONE,
 * runs the type's post operations. Both go through parseLogFiles, which leaves the QEInput it
 * built in the shared input field; the callers clear that field again before returning. Button
 * refresh lists the project directory for julia, output and error files, then registers the fixed
 * SCF, OPT, DOS and band buttons.
 */
package jalvazo.app.project.viewer.result.tb3;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultExplorer;
import jalvazo.app.project.viewer.result.tb3.graph.opt.TB3FXOptEnergyButton;
import jalvazo.app.project.viewer.result.tb3.graph.opt.TB3FXOptForceButton;
import jalvazo.app.project.viewer.result.tb3.graph.opt.TB3FXOptLatticeButton;
import jalvazo.app.project.viewer.result.tb3.graph.opt.TB3FXOptStressButton;
import jalvazo.app.project.viewer.result.tb3.graph.opt.TB3LatticeViewerType;
import jalvazo.app.project.viewer.result.tb3.graph.scf.TB3FXScfEDiffButton;
import jalvazo.app.project.viewer.result.tb3.graph.scf.TB3FXScfEnergyButton;
import jalvazo.app.project.viewer.result.tb3.image.band.TB3FXBandImageButton;
import jalvazo.app.project.viewer.result.tb3.image.dos.TB3FXDosImageButton;
import jalvazo.app.project.viewer.result.tb3.log.TB3FXErrorButton;
import jalvazo.app.project.viewer.result.tb3.log.TB3FXJuliaButton;
import jalvazo.app.project.viewer.result.tb3.log.TB3FXOutputButton;
import jalvazo.app.project.viewer.result.tb3.movie.opt.TB3FXOptMovieButton;
import jalvazo.app.project.viewer.result.tb3.update.opt.TB3FXOptUpdateButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobStatus;
import jalvazo.input.qe.QEInput;
import jalvazo.project.Project;
import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.project.property.tb3.TB3ProjectStatus;
import jalvazo.project.tb3.TB3Project;
import jalvazo.run.parser.tb3.TB3LogParser;
import jalvazo.run.tb3.TB3FXInputFactory;
import jalvazo.run.tb3.TB3PostOperation;
import jalvazo.run.tb3.TB3RunningCondition;
import jalvazo.run.tb3.type.TB3RunningType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TB3FXResultExplorer extends NLFXResultExplorer<TB3Project> {

	/**
	 * Handed to setButtonIndex after the variable number of julia, output and error buttons and
	 * before the fixed graph and image buttons.
	 */
	private static final int MAX_NUM_LOGS = 1000;

	/**
	 * QEInput built by the latest successful parseLogFiles call, which loadLogOnSSHServer passes
	 * to post operations; each caller resets it to null before and after use.
	 */
	private QEInput input;

	/**
	 * Julia extensions seen so far, without duplicates. It lives as long as the explorer and is
	 * never cleared here, so a button keeps being requested for an extension whose file has gone;
	 * an extension seen again moves to the end.
	 */
	private List<String> juliaExtList;

	/**
	 * Output-log extensions, kept the same way as juliaExtList.
	 */
	private List<String> logExtList;

	/**
	 * Error-log extensions, kept the same way as juliaExtList.
	 */
	private List<String> errExtList;

	public TB3FXResultExplorer(NLFXProjectController projectController, TB3Project project) {
		super(projectController, project);

		this.input = null;

		this.juliaExtList = new ArrayList<>();

		this.logExtList = new ArrayList<>();

		this.errExtList = new ArrayList<>();
	}

	/**
	 * Parses whichever SCF, OPT, DOS and BAND logs exist in the directory, re-evaluating each
	 * command's running condition against the current project instead of using stored status.
	 */
	@Override
	protected void loadLogOnNotRunning(TrackedFile directory, SSHServer sshServer) {
		if (directory == null) {
			return;
		}

		// Row i lists the candidate log extensions for tb3TypeList[i]; the two arrays must stay
		// the same length and order, which the check below enforces.
		String[][] extList = new String[][] { { "scf" }, { "opt" }, { "dos" }, { "band" } };

		TB3RunningType[] tb3TypeList = new TB3RunningType[] {
			TB3RunningType.SCF, TB3RunningType.OPTIMIZ, TB3RunningType.DOS, TB3RunningType.BAND
		};

		if (extList.length != tb3TypeList.length) {
			throw new RuntimeException("extList.length != tb3TypeList.length");
		}

		int numLogs = extList.length;
		List<TB3FiloideWrapper> filoideWrappers = new ArrayList<>();

		for (int i = 0; i < numLogs; i++) {
			String[] exts = extList[i];
			if (exts == null || exts.length < 1) {
				continue;
			}

			TB3RunningType tb3Type = tb3TypeList[i];
			if (tb3Type == null) {
				continue;
			}

			// The first extension whose log exists as a file wins, and the break stops further
			// probing for that type, so each type is added at most once.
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

				if (filoide != null && filoide.isFile()) {
					filoideWrappers.add(new TB3FiloideWrapper(filoide, tb3Type));
					break;
				}
			}
		}

		if (filoideWrappers.isEmpty()) {
			return;
		}

		// Parsing follows the ordering defined by FiloideWrapper over the found files, not the
		// SCF, OPT, DOS, BAND order above.
		Collections.sort(filoideWrappers);

		this.input = null;

		for (TB3FiloideWrapper filoideWrapper : filoideWrappers) {
			TB3RunningType tb3Type = filoideWrapper == null ? null : filoideWrapper.getTB3Type();
			if (tb3Type == null) {
				continue;
			}

			this.parseLogFiles(directory, sshServer, tb3Type, true);
		}

		// No post operations run on this path, so the input left by parseLogFiles is discarded.
		this.input = null;
	}

	/**
	 * Polls a job that is still calculating: it parses its logs on every call and finishes the job
	 * once it reports DONE.
	 */
	@Override
	protected void loadLogOnSSHServer(TrackedFile directory, SSHJob<?> sshJob) {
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

		String type = sshJob.getProperty("type");
		if (type == null || type.isEmpty()) {
			return;
		}

		TB3RunningType tb3Type = null;

		// valueOf throws for an unknown name. An unrecognised job type is logged and then treated
		// as SCF rather than aborting the load.
		try {
			tb3Type = TB3RunningType.valueOf(type);
		} catch (Exception e) {
			e.printStackTrace();
			tb3Type = null;
		}

		if (tb3Type == null) {
			tb3Type = TB3RunningType.SCF;
		}

		this.input = null;

		try {
			// Passing false makes parseLogFiles use the running conditions stored in the project
			// status, that is, the commands chosen when the job was submitted.
			boolean[] parsedList = this.parseLogFiles(directory, sshServer, tb3Type, false);
			if (parsedList == null || parsedList.length < 1) {
				return;
			}

			// While the job runs, only the parsing above happens; finishing steps wait for DONE.
			if (sshJob.getStatus() != SSHJobStatus.DONE) {
				return;
			}

			// Clearing the flag first means the next poll returns at the isCalculating check, so
			// the error dialog and post operations happen only once.
			sshJob.setCalculating(false);

			if (!this.isSSHJobNormallyDone(sshJob, directory)) {
				this.showSSHJobErrorDialog(sshJob, directory);
			}

			List<TB3PostOperation> postList = tb3Type.getPostList();
			if (postList == null || postList.isEmpty()) {
				return;
			}

			// Post operation i belongs to command i. For example, with parsedList {true, false}
			// only postList.get(0) runs, and a postList shorter than parsedList skips all post
			// operations and the status update.
			int numCommands = parsedList.length;
			if (postList.size() < numCommands) {
				return;
			}

			for (int i = 0; i < numCommands; i++) {
				if (parsedList[i]) {
					TB3PostOperation postOpe = postList.get(i);
					if (postOpe == null || this.input == null) {
						continue;
					}

					postOpe.operate(this.getProject(), this.input);
				}
			}

			tb3Type.setProjectStatus(this.getProject());

		} finally {
			this.input = null;
		}
	}

	/**
	 * Returns one flag per command, or null when the directory, type, input, conditions, log names
	 * or parsers are missing or too few. With renewConditions, the command count and run decision
	 * come from the type's condition list; without it, they come from the stored status flags.
	 */
	private boolean[] parseLogFiles(TrackedFile directory, SSHServer sshServer,
			TB3RunningType tb3Type, boolean renewConditions) {
		if (directory == null) {
			return null;
		}

		if (tb3Type == null) {
			return null;
		}

		// A fresh input is built from the project's current settings on each call, so conditions
		// and post operations see current values.
		QEInput input = new TB3FXInputFactory(tb3Type).getInput(this.getProject());
		if (input == null) {
			return null;
		}

		int numCommands = 0;
		List<TB3RunningCondition> conditionList = null;
		boolean[] runningConds = null;

		if (renewConditions) {
			conditionList = tb3Type.getConditionList();
			if (conditionList == null || conditionList.isEmpty()) {
				return null;
			}

			numCommands = conditionList.size();

		} else {
			TB3ProjectProperty projectProperty = this.getProject().getProperty();
			TB3ProjectStatus projectStatus = projectProperty == null ? null : projectProperty.getStatus();
			runningConds = projectStatus == null ? null : projectStatus.getRunningConditions();
			if (runningConds == null || runningConds.length < 1) {
				return null;
			} else {
				numCommands = runningConds.length;
			}
		}

		List<String> logNameList = tb3Type.getLogNameList(this.getProject());
		if (logNameList == null || logNameList.isEmpty()) {
			return null;
		}

		List<TB3LogParser> parserList = tb3Type.getParserList(this.getProject());
		if (parserList == null || parserList.isEmpty()) {
			return null;
		}

		// Log names and parsers are indexed by command number, so each list needs at least
		// numCommands entries.
		if (logNameList.size() < numCommands) {
			return null;
		}

		if (parserList.size() < numCommands) {
			return null;
		}

		boolean[] parsedList = new boolean[numCommands];

		for (int i = 0; i < numCommands; i++) {
			parsedList[i] = false;

			String logName = logNameList.get(i);
			logName = logName == null ? null : logName.trim();
			if (logName == null || logName.isEmpty()) {
				continue;
			}

			TB3LogParser parser = parserList.get(i);
			if (parser == null) {
				continue;
			}

			boolean toRun = true;
			if (renewConditions) {
				TB3RunningCondition condition = conditionList.get(i);
				if (condition == null || !condition.toRun(this.getProject(), input)) {
					toRun = false;
				}
			} else {
				if (!runningConds[i]) {
					toRun = false;
				}
			}
			if (!toRun) {
				continue;
			}


			// The log name is resolved against the run directory on the same server, so remote
			// jobs are read through SSH.
			TrackedFile logFile = new TrackedFile(directory, logName);
			Filoide logFiloide = FiloideFactory.getInstance().getFiloide(logFile, sshServer);
			if (logFiloide == null) {
				continue;
			}

			// A flag is set once the command was to run and a Filoide was obtained, even when no
			// file exists yet to parse; only an IOException while parsing leaves it false.
			if (logFiloide.isFile()) {
				try {
					parser.parse(logFiloide);

				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
			}

			parsedList[i] = true;
		}

		// Input is published only when a flag array is returned, so a null result leaves the field
		// untouched.
		this.input = input;

		return parsedList;
	}

	/**
	 * Does nothing without a controller and project; log buttons come first, then the fixed
	 * buttons in SCF, OPT, DOS, band order.
	 */
	@Override
	protected void updateButtons(NLFXProjectController projectController, TB3Project project) {
		if (projectController == null || project == null) {
			return;
		}

		this.updateLogButtons(projectController, project);

		this.setButtonIndex(MAX_NUM_LOGS);

		this.updateScfButtons(projectController, project);

		this.updateOptButtons(projectController, project);

		this.updateDosButtons(projectController, project);

		this.updateBandButtons(projectController, project);
	}

	/**
	 * Builds one julia, output and error button per file extension found in the project directory,
	 * which may be listed locally or on the project's SSH server.
	 */
	private void updateLogButtons(NLFXProjectController projectController, TB3Project project) {
		File directory = project.getDirectory();
		if (directory == null) {
			return;
		}

		// Only the local directory is checked here; an exception from the check is logged and
		// treated as no directory.
		try {
			if (!directory.isDirectory()) {
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// A missing parent project gives a null server, and the Filoide for the directory is then
		// obtained without one.
		Project rootProject = project.getParent();
		SSHServer sshServer = rootProject == null ? null : rootProject.getSSHServer();

		TrackedFile directoryTracked = new TrackedFile(directory);
		directoryTracked.setPathForRemote(project.getDirectoryPathForRemote());

		Filoide dirFiloide = FiloideFactory.getInstance().getFiloide(directoryTracked, sshServer);
		if (dirFiloide == null) {
			return;
		}

		String juliaName0 = project.getJuliaFileName("#");
		if (juliaName0 != null && !juliaName0.isEmpty()) {
			// Drops the last four characters of the name built with "#". For example, "run#.jl"
			// gives the stem "run", which matches files such as "runscf.jl".
			juliaName0 = juliaName0.substring(0, juliaName0.length() - 4);
		}

		Filoide[] juliaFiloides = null;
		if (juliaName0 != null && !juliaName0.isEmpty()) {
			final String juliaName1 = juliaName0;
			juliaFiloides = dirFiloide.listFiloides((dir, name) -> {
				if (name != null && name.startsWith(juliaName1) && name.endsWith(".jl")) {
					return true;
				}

				return false;
			});
		}

		if (juliaFiloides != null && juliaFiloides.length > 0) {
			List<TB3FiloideWrapper> juliaWrappers = new ArrayList<>();
			for (Filoide juliaFiloide : juliaFiloides) {
				if (juliaFiloide == null) {
					continue;
				}

				juliaWrappers.add(new TB3FiloideWrapper(juliaFiloide));
			}

			Collections.sort(juliaWrappers);

			int nstem = juliaName0 == null ? 0 : juliaName0.length();
			for (TB3FiloideWrapper juliaWrapper : juliaWrappers) {
				Filoide juliaFiloide = juliaWrapper == null ? null : juliaWrapper.getFiloide();
				String juliaName = juliaFiloide == null ? null : juliaFiloide.getName();
				if (juliaName == null || juliaName.isEmpty()) {
					continue;
				}

				// The part after the stem must hold at least one character plus the
				// three-character ".jl" suffix. "runscf.jl" gives "scf.jl", and removing ".jl"
				// gives "scf".
				String ext = juliaName.length() <= nstem ? null : juliaName.substring(nstem);
				if (ext == null || ext.length() < 4) {
					continue;
				}

				ext = ext.substring(0, ext.length() - 3);
				if (ext == null || ext.isEmpty()) {
					continue;
				}

				// Removing and re-adding keeps each extension once and moves it to the end, so
				// listing order follows the latest sorted scan.
				int index = this.juliaExtList.indexOf(ext);
				if (index >= 0) {
					this.juliaExtList.remove(index);
				}
				this.juliaExtList.add(ext);
			}
		}

		if (!this.juliaExtList.isEmpty()) {
			for (String ext : this.juliaExtList) {
				// Each lambda captures its own ext, and the key "TB3FXJuliaButton#" plus ext
				// separates one extension's button from another.
				this.updateButton("TB3FXJuliaButton#" + ext,
						() -> TB3FXJuliaButton.getWrapper(projectController, project, ext));
			}
		}

		String logName0 = project.getLogFileName("#");
		if (logName0 != null && !logName0.isEmpty()) {
			// Only the final "#" placeholder is dropped. Every file whose name starts with the
			// stem matches, and the remainder becomes the extension, e.g. "out#" gives stem "out"
			// and "outscf" gives "scf".
			logName0 = logName0.substring(0, logName0.length() - 1);
		}

		Filoide[] logFiloides = null;
		if (logName0 != null && !logName0.isEmpty()) {
			final String logName1 = logName0;
			logFiloides = dirFiloide.listFiloides((dir, name) -> {
				if (name != null && name.startsWith(logName1)) {
					return true;
				}

				return false;
			});
		}

		if (logFiloides != null && logFiloides.length > 0) {
			List<TB3FiloideWrapper> logWrappers = new ArrayList<>();
			for (Filoide logFiloide : logFiloides) {
				if (logFiloide == null) {
					continue;
				}

				logWrappers.add(new TB3FiloideWrapper(logFiloide));
			}

			Collections.sort(logWrappers);

			int nstem = logName0 == null ? 0 : logName0.length();
			for (TB3FiloideWrapper logWrapper : logWrappers) {
				Filoide logFiloide = logWrapper == null ? null : logWrapper.getFiloide();
				String logName = logFiloide == null ? null : logFiloide.getName();
				if (logName == null || logName.isEmpty()) {
					continue;
				}

				String ext = logName.length() <= nstem ? null : logName.substring(nstem);
				if (ext == null || ext.isEmpty()) {
					continue;
				}

				int index = this.logExtList.indexOf(ext);
				if (index >= 0) {
					this.logExtList.remove(index);
				}
				this.logExtList.add(ext);
			}
		}

		if (!this.logExtList.isEmpty()) {
			for (String ext : this.logExtList) {
				this.updateButton("TB3FXOutputButton#" + ext,
						() -> TB3FXOutputButton.getWrapper(projectController, project, ext));
			}
		}

		// Error files follow the same stem-and-remainder scheme as the output logs.
		String errName0 = project.getErrFileName("#");
		if (errName0 != null && !errName0.isEmpty()) {
			errName0 = errName0.substring(0, errName0.length() - 1);
		}

		Filoide[] errFiloides = null;
		if (errName0 != null && !errName0.isEmpty()) {
			final String errName1 = errName0;
			errFiloides = dirFiloide.listFiloides((dir, name) -> {
				if (name != null && name.startsWith(errName1)) {
					return true;
				}

				return false;
			});
		}

		if (errFiloides != null && errFiloides.length > 0) {
			List<TB3FiloideWrapper> errWrappers = new ArrayList<>();
			for (Filoide errFiloide : errFiloides) {
				if (errFiloide == null) {
					continue;
				}

				errWrappers.add(new TB3FiloideWrapper(errFiloide));
			}

			Collections.sort(errWrappers);

			int nstem = errName0 == null ? 0 : errName0.length();
			for (TB3FiloideWrapper errWrapper : errWrappers) {
				Filoide errFiloide = errWrapper == null ? null : errWrapper.getFiloide();
				String errName = errFiloide == null ? null : errFiloide.getName();
				if (errName == null || errName.isEmpty()) {
					continue;
				}

				String ext = errName.length() <= nstem ? null : errName.substring(nstem);
				if (ext == null || ext.isEmpty()) {
					continue;
				}

				int index = this.errExtList.indexOf(ext);
				if (index >= 0) {
					this.errExtList.remove(index);
				}
				this.errExtList.add(ext);
			}
		}

		if (!this.errExtList.isEmpty()) {
			for (String ext : this.errExtList) {
				this.updateButton("TB3FXErrorButton#" + ext,
						() -> TB3FXErrorButton.getWrapper(projectController, project, ext));
			}
		}
	}

	private void updateScfButtons(NLFXProjectController projectController, TB3Project project) {
		this.updateButton("TB3FXScfEnergyButton",
				() -> TB3FXScfEnergyButton.getWrapper(projectController, project));

		this.updateButton("TB3FXScfEDiffButton",
				() -> TB3FXScfEDiffButton.getWrapper(projectController, project));
	}

	private void updateOptButtons(NLFXProjectController projectController, TB3Project project) {
		this.updateButton("TB3FXOptEnergyButton",
				() -> TB3FXOptEnergyButton.getWrapper(projectController, project));

		this.updateButton("TB3FXOptForceButton",
				() -> TB3FXOptForceButton.getWrapper(projectController, project));

		this.updateButton("TB3FXOptStressButton",
				() -> TB3FXOptStressButton.getWrapper(projectController, project));

		// One lattice graph per TB3LatticeViewerType, each with its own key suffix so the four
		// buttons do not overwrite each other.
		this.updateButton("TB3FXOptLatticeButton#A",
				() -> TB3FXOptLatticeButton.getWrapper(projectController, project, TB3LatticeViewerType.A));

		this.updateButton("TB3FXOptLatticeButton#B",
				() -> TB3FXOptLatticeButton.getWrapper(projectController, project, TB3LatticeViewerType.B));

		this.updateButton("TB3FXOptLatticeButton#C",
				() -> TB3FXOptLatticeButton.getWrapper(projectController, project, TB3LatticeViewerType.C));

		this.updateButton("TB3FXOptLatticeButton#ANGLE",
				() -> TB3FXOptLatticeButton.getWrapper(projectController, project, TB3LatticeViewerType.ANGLE));

		this.updateButton("TB3FXOptMovieButton",
				() -> TB3FXOptMovieButton.getWrapper(projectController, project));

		this.updateButton("TB3FXOptUploadButton",
				() -> TB3FXOptUpdateButton.getWrapper(projectController, project));
	}

	/**
	 * A single DOS image button keyed without a suffix.
	 */
	private void updateDosButtons(NLFXProjectController projectController, TB3Project project) {
		this.updateButton("TB3FXDosImageButton",
				() -> TB3FXDosImageButton.getWrapper(projectController, project));
	}

	/**
	 * A single band image button, registered last.
	 */
	private void updateBandButtons(NLFXProjectController projectController, TB3Project project) {
		this.updateButton("TB3FXBandImageButton",
				() -> TB3FXBandImageButton.getWrapper(projectController, project));
	}

}
