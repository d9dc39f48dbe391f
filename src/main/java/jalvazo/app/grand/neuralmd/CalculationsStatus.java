/*
 * Each sub-project kind has a pair of checks. Calculating means that a running node or a
 * calculating SSH job exists for the project and that the project is in that kind's mode.
 * Calculated means not calculating and a result on disk: a LAMMPS log containing "Loop time", a
 * non-empty file in the NNM movie folder, the many-QE project's own check, or a non-empty SLHMC
 * movie file. A null project gives false for every check.
 */
package jalvazo.app.grand.neuralmd;

import jalvazo.com.ssh.job.SSHJob;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.run.RunningManager;
import jalvazo.run.RunningNode;

import java.io.File;

// whether the calculations of a grand project's sub-project run (here or on an SSH server), or have left their results in its folder
public final class CalculationsStatus {

    private CalculationsStatus() {
    }

    private static boolean isCalculating(Project project, ProjectMode mode) {
        RunningNode node = project == null ? null : RunningManager.getInstance().getNode(project);
        SSHJob<?> job = project == null ? null : project.getSSHJob(); // a job posted to an SSH server, as RunAction counts it
        // The mode check keeps a run of another kind, e.g. an NNM run when asking about LAMMPS,
        // from counting.
        return (node != null || (job != null && job.isCalculating())) && project.getMode() == mode;
    }

    private static boolean hasFile(File directory, String name, String text) {
        File file = name == null ? null : new File(directory, name);
        // A missing or empty file counts as no result; with a null text, any non-empty file
        // counts.
        if (file == null || !file.isFile() || file.length() <= 0) {
            return false;
        }
        try {
            // The whole file is read with the platform charset; a read error counts as no result.
            return text == null || new String(java.nio.file.Files.readAllBytes(file.toPath())).contains(text);
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean lammpsIsCalculating(Project project) {
        return isCalculating(project, ProjectMode.LAMMPS);
    }

    public static boolean lammpsHasCalculated(Project project) {
        LMProject lmProject = project == null ? null : project.getLMProject();
        return lmProject != null && !lammpsIsCalculating(project)
                && hasFile(lmProject.getDirectory(), lmProject.getLogFileName(), "Loop time");
    }

    public static boolean metropolisIsCalculating(Project project) {
        return isCalculating(project, ProjectMode.NNMetropolis);
    }

    public static boolean metropolisHasCalculated(Project project) {
        NNMProject nnmProject = project == null ? null : project.getNNMProject();
        // Only files of non-zero length count; a missing folder lists as null and gives false.
        File[] movies = nnmProject == null ? null
                : new File(nnmProject.getDirectory(), nnmProject.getMovieDirectoryName()).listFiles(file -> file.length() > 0);
        return movies != null && movies.length > 0 && !metropolisIsCalculating(project);
    }

    public static boolean manyqeIsCalculating(Project project) {
        return isCalculating(project, ProjectMode.ManyQE);
    }

    public static boolean manyqeHasCalculated(Project project) {
        return project != null && !manyqeIsCalculating(project) && project.getMQEProject().hasCalculated();
    }

    public static boolean slhmcIsCalculating(Project project) {
        return isCalculating(project, ProjectMode.SLHMC);
    }

    public static boolean slhmcHasCalculated(Project project) {
        HMCProject hmcProject = project == null || !project.hasHMCProject() ? null : project.getHMCProject();
        return hmcProject != null && !slhmcIsCalculating(project)
                && hasFile(hmcProject.getDirectory(), hmcProject.getMovieFileName(), null);
    }
}
