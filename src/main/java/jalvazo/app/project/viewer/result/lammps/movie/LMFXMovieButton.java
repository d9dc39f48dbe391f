/*
 * Offers a "Movie" result button for a LAMMPS project whose input dumps atoms in xyz format.
 * getDumpName scans the input commands for the first such dump and takes its file name.
 * getDumpFiloide resolves that name in the project directory, with the remote parent and the SSH
 * server. getWrapper yields a wrapper only when the name resolves to a non-empty file. Pressing
 * the button builds a movie viewer over an empty cell, and its LMFXMovieViewerController finds the
 * dump through the same getDumpFiloide.
 */
package jalvazo.app.project.viewer.result.lammps.movie;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultEditor;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.movie.NLFXMovieViewer;
import jalvazo.atoms.model.Cell;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;
import jalvazo.project.lammps.LMProject;

import java.io.IOException;

// the movie of the trajectory that the input dumps in xyz ("dump ID group xyz N file")
public final class LMFXMovieButton extends NLFXResultButton<LMFXMovieButton.LMFXMovieViewer, NLFXResultEditor<?>> {

    public static NLFXResultButtonWrapper<LMFXMovieButton> getWrapper(NLFXProjectController projectController, LMProject project) {
        // A null project gives a null Filoide, which falls into the same null return as the other
        // failed checks.
        Filoide filoide = project == null ? null : getDumpFiloide(project);
        if (projectController == null || filoide == null || !filoide.isFile() || filoide.length() <= 0L) {
            return null;
        }

        return () -> new LMFXMovieButton(projectController, project);
    }

    // the xyz dump file named by the input, here or on the server holding the results
    static Filoide getDumpFiloide(LMProject project) {
        String name = getDumpName(project);
        if (name == null) {
            return null;
        }

        TrackedFile file = new TrackedFile(project.getDirectoryPath(), name);
        file.setParentForRemote(project.getDirectoryPathForRemote());
        return FiloideFactory.getInstance().getFiloide(file, createSSHServer(project));
    }

    // the name of the xyz dump file of the input, or null
    public static String getDumpName(LMProject project) {
        LMInput input = project.getInput();
        // The null check on input is part of the loop condition, so a project without input goes
        // straight to the null return.
        for (int i = 0; input != null && i < input.numCommands(); i++) {
            LMCommand command = input.getCommand(i);
            String[] values = command.getValues();
            // Values start after the command name. For "dump 1 all xyz 100 run.xyz" they are [1,
            // all, xyz, 100, run.xyz], so values[2] is the style and values[4] the file. Commands
            // with fewer than five values are skipped, and the first match wins.
            if ("dump".equals(command.getName()) && values.length > 4 && "xyz".equals(values[2])) {
                return values[4];
            }
        }

        return null;
    }

    /**
     * Given to the viewer controller, which uses it to find the dump and the data file.
     */
    private LMProject project;

    private LMFXMovieButton(NLFXProjectController projectController, LMProject project) {
        super(projectController, "Movie", ".xyz");

        this.project = project;
        this.setIconStyle("-fx-background-color: derive(navy, -10.0%)");
        this.setTitleStyle("-fx-text-fill: derive(lightgoldenrodyellow, 5.0%)");
    }

    @Override
    protected LMFXMovieViewer createResultViewer() throws IOException {
        // The same empty Cell instance goes to both the controller and the viewer.
        Cell cell = Cell.getEmptyCell();
        return new LMFXMovieViewer(this.projectController, new LMFXMovieViewerController(this.projectController, this.project, cell), cell);
    }

    @Override
    protected NLFXResultEditor<?> createResultEditor(LMFXMovieViewer resultViewer) throws IOException {
        // Null means the movie offers no editor.
        return null;
    }

    public static final class LMFXMovieViewer extends NLFXMovieViewer<LMFXMovieViewerController> {

        private LMFXMovieViewer(NLFXProjectController projectController, LMFXMovieViewerController controller, Cell cell) {
            super(projectController, controller, cell);
        }
    }
}
