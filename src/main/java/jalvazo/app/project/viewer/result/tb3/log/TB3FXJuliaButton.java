/*
 * Builds the "Julia" log button for the project's Julia file with a given extension. getWrapper
 * offers the button only when that file is a non-empty regular file, found locally or through the
 * project's server. The button gets a supplier that recreates the tracked file on demand, and it
 * decodes the file as UTF-8.
 */
package jalvazo.app.project.viewer.result.tb3.log;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.log.NLFXLogButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.tb3.TB3Project;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class TB3FXJuliaButton extends NLFXLogButton {

    private static final String BUTTON_TITLE = "Julia";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: ivory";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: deepskyblue";

    public static NLFXResultButtonWrapper<TB3FXJuliaButton> getWrapper(NLFXProjectController projectController,
            TB3Project project, String ext) {
        if (projectController == null) {
            return null;
        }

        // May be null when the project, its directory path or its Julia file name is missing.
        File file = createFile(project, ext);
        Filoide filoide = FiloideFactory.getInstance().getFiloide(file, createSSHServer(project));
        // A zero-length file counts as absent, so no button is offered for an empty Julia file.
        if (filoide == null || !filoide.isFile() || filoide.length() <= 0) {
            return null;
        }

        return () -> {
            return new TB3FXJuliaButton(projectController, project, ext);
        };
    }

    /**
     * Builds a tracked file only when both the directory path and the file name are known, and
     * attaches the remote parent path.
     */
    private static File createFile(TB3Project project, String ext) {
        String dirPath = project == null ? null : project.getDirectoryPath();
        String fileName = project == null ? null : project.getJuliaFileName(ext);

        TrackedFile file = null;
        if (dirPath != null && fileName != null) {
            String dirPathForRemote = project == null ? null : project.getDirectoryPathForRemote();
            file = new TrackedFile(dirPath, fileName);
            file.setParentForRemote(dirPathForRemote);
        }

        return file;
    }

    private TB3FXJuliaButton(NLFXProjectController projectController, TB3Project project, String ext) {
        // The subtitle is the extension with a leading dot, for example ".jl" for "jl". The
        // supplier lets the base class get the file again each time it needs it.
        super(projectController, BUTTON_TITLE, new StringBuilder(".").append(ext).toString(), project,
                () -> createFile(project, ext), StandardCharsets.UTF_8);

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
    }
}
