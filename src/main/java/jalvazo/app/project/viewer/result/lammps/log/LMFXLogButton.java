/*
 * Offers a result button for one of three text files of a LAMMPS project, chosen by Kind, with
 * each kind a darker shade of the same blue. getWrapper builds the file for the kind and asks the
 * Filoide factory for it with the project's SSH server. It returns a wrapper only when that
 * Filoide is a non-empty file, and the wrapper builds the button later. The button hands its base
 * class a supplier that calls createFile again on every use.
 */
package jalvazo.app.project.viewer.result.lammps.log;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.log.NLFXLogButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.lammps.LMProject;

import java.io.File;

// the input (IN), log (LOG) and error (ERR) files of a LAMMPS run
public final class LMFXLogButton extends NLFXLogButton {

    /**
     * Each constant holds a JavaFX CSS color for the icon background, and its name() becomes the
     * button title.
     */
    public enum Kind {
        IN("deepskyblue"), LOG("derive(deepskyblue, -12.0%)"), ERR("derive(deepskyblue, -24.0%)");

        private String background;

        private Kind(String background) {
            this.background = background;
        }
    }

    public static NLFXResultButtonWrapper<LMFXLogButton> getWrapper(NLFXProjectController projectController, LMProject project, Kind kind) {
        // Any null argument yields no wrapper, so callers must handle null.
        if (projectController == null || project == null || kind == null) {
            return null;
        }

        Filoide filoide = FiloideFactory.getInstance().getFiloide(createFile(project, kind), createSSHServer(project));
        if (filoide != null && filoide.isFile() && filoide.length() > 0L) {
            return () -> new LMFXLogButton(projectController, project, kind);
        } else {
            return null;
        }
    }

    private static File createFile(LMProject project, Kind kind) {
        // IN maps to the temporary input file name, LOG to the log name, and every other kind
        // (ERR) to the error name.
        String fileName = kind == Kind.IN ? project.getTemporaryInpFileName()
                : (kind == Kind.LOG ? project.getLogFileName() : project.getErrFileName());
        TrackedFile file = new TrackedFile(project.getDirectoryPath(), fileName);
        file.setParentForRemote(project.getDirectoryPathForRemote());
        return file;
    }

    private LMFXLogButton(NLFXProjectController projectController, LMProject project, Kind kind) {
        // There is no subtitle, and the supplier builds a fresh TrackedFile each time instead of
        // holding one.
        super(projectController, kind.name(), null, project, () -> createFile(project, kind));

        this.setIconStyle("-fx-background-color: " + kind.background);
        this.setTitleStyle("-fx-text-fill: ivory");
    }
}
