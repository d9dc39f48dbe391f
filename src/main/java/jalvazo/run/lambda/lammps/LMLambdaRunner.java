/*
 * posts a LAMMPS run through Lambda: prepareJob needs the temporary input and data files already
 * in the project folder and writes a one-line script running the LAMMPS command on that input;
 * onJobDone reads the downloaded log into the project's property and sets its status.
 */
package jalvazo.run.lambda.lammps;

import jalvazo.com.filoide.FiloideFactory;
import jalvazo.project.lammps.LMProject;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.LambdaRunner;
import jalvazo.run.lammps.LMRunningCommand;
import jalvazo.run.lammps.LMRunningCommandType;
import jalvazo.run.lammps.LMRunningNode;
import jalvazo.run.parser.lammps.LMLogParser;

import java.io.File;
import java.io.IOException;

// a LAMMPS run through Lambda: the input and data written before the run, and a script running lmp on them
public final class LMLambdaRunner extends LambdaRunner<LMProject> {

    public LMLambdaRunner(LMProject project, RunningType runningType, String queueName) {
        super(project, runningType, queueName);
    }

    @Override
    protected boolean prepareJob(File directory) {
        String inpName = this.project.getTemporaryInpFileName();
        // nothing here writes these two files; if either is missing, the job is not posted.
        if (!new File(directory, inpName).isFile() || !new File(directory, this.project.getTemporaryDatFileName()).isFile()) {
            return false;
        }

        // the Unix-server command line is used, as the job script runs under /bin/sh.
        String[] command = new LMRunningCommand(LMRunningCommandType.LAMMPS).getCommand(true);
        if (command == null || command.length < 1) {
            return false;
        }

        String script = this.getScript(new String[] { String.join(" ", command) + " -in " + inpName },
                new String[] { this.project.getLogFileName() }, new String[] { this.project.getErrFileName() });
        // leftovers of an earlier run are deleted, so the log and the .normallyDone marker that
        // come back are those of this job.
        new File(directory, this.project.getLogFileName()).delete();
        new File(directory, this.project.getErrFileName()).delete();
        new File(directory, ".normallyDone").delete();
        LMRunningNode.clearProjectDirectory(this.project);
        LMRunningNode.setProjectRuntime(this.project);
        return this.writeFile(new File(directory, SCRIPT_NAME), script);
    }

    @Override
    protected void onJobDone() {
        File logFile = new File(this.project.getDirectory(), this.project.getLogFileName());
        try {
            // a log that cannot be read is only printed; the status is still set.
            new LMLogParser(this.project.getProperty()).parse(FiloideFactory.getInstance().getFiloide(logFile, null));
        } catch (IOException e) {
            e.printStackTrace();
        }

        LMRunningNode.setProjectStatus(this.project);
    }
}
