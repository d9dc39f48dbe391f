/*
 * Provides the button for the project's density-of-states image. getWrapper looks up the prefixed
 * ".dos.png" file through a tracked file that carries both local and remote locations. It hands
 * back a deferred builder only when that file exists and has content. A press then shows the image
 * with the title "Plot of DOS".
 */
package jalvazo.app.project.viewer.result.tb3.image.dos;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.tb3.image.TB3FXImageButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.tb3.TB3Project;

import java.io.File;

public final class TB3FXDosImageButton extends TB3FXImageButton {

    private static final String BUTTON_TITLE = "DOS";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: ivory";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(lightslategrey, -55.0%)";

    /**
     * This name is used for the existence check and again as the image the dialog loads.
     */
    private static final String FILE_NAME = TB3Project.getPrefixedName(".dos.png");

    public static NLFXResultButtonWrapper<TB3FXDosImageButton> getWrapper(NLFXProjectController projectController,
            TB3Project project) {
        if (projectController == null) {
            return null;
        }

        // Without a controller, project or directory, the method returns null and no DOS button is
        // offered.
        if (project == null) {
            return null;
        }

        File directory = project.getDirectory();
        if (directory == null) {
            return null;
        }

        // The remote parent is set so the lookup can also resolve the file on the project's
        // server.
        TrackedFile fileTracked = new TrackedFile(directory, FILE_NAME);
        String directoryPathForRemote = project.getDirectoryPathForRemote();
        fileTracked.setParentForRemote(directoryPathForRemote);

        Filoide filoide = FiloideFactory.getInstance().getFiloide(fileTracked, createSSHServer(project));
        // The file must be a regular file of at least one byte, otherwise no wrapper is returned.
        if (filoide == null || !filoide.isFile() || filoide.length() <= 0) {
            return null;
        }

        // The button itself is built only when the wrapper is called.
        return () -> {
            return new TB3FXDosImageButton(projectController, project);
        };
    }

    /**
     * The private constructor forces callers through getWrapper and its file check.
     */
    private TB3FXDosImageButton(NLFXProjectController projectController, TB3Project project) {
        super(projectController, project, BUTTON_TITLE, FILE_NAME);

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
    }

    @Override
    protected String getImageTitle() {
        return "Plot of DOS";
    }
}
