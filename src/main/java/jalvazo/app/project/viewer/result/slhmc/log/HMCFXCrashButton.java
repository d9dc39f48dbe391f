/*
 * Offers a CRASH log button when the project's crash file exists, locally or through SSH, and is
 * not empty. getWrapper builds the file with createFile and checks it through the Filoide factory.
 * It returns null when the controller is missing or the check fails. Otherwise the wrapper builds
 * the button only when called. The button gets a supplier that calls createFile again each time it
 * needs the file.
 */
package jalvazo.app.project.viewer.result.slhmc.log;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.log.NLFXLogButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.slhmc.HMCProject;

import java.io.File;

public class HMCFXCrashButton extends NLFXLogButton {

    private static final String BUTTON_TITLE = "CRASH";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: ivory";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(red, -25.0%)";

    public static NLFXResultButtonWrapper<HMCFXCrashButton> getWrapper(NLFXProjectController prjController,
            HMCProject project) {

        if (prjController == null) {
            return null;
        }

        File file = createFile(project);
        Filoide filoide = FiloideFactory.getInstance().getFiloide(file, createSSHServer(project));
        // A zero-length crash file gives no button, just as a missing one does.
        if (filoide == null || !(filoide.isFile()) || filoide.length() <= 0L) {
            return null;
        }

        return () -> new HMCFXCrashButton(prjController, project);
    }

    private static File createFile(HMCProject project) {
        // Returns null when the project, its directory or its crash file name is missing.
        // Otherwise it returns a tracked file with its remote parent set for SSH access.
        String dirPath = project == null ? null : project.getDirectoryPath();
        String fileName = project == null ? null : project.getCrashFileName();

        TrackedFile file = null;
        if (dirPath != null && fileName != null) {
            String dirPathForRemote = project == null ? null : project.getDirectoryPathForRemote();
            file = new TrackedFile(dirPath, fileName);
            file.setParentForRemote(dirPathForRemote);
        }

        return file;
    }

    private HMCFXCrashButton(NLFXProjectController projectController, HMCProject project) {
        // The supplier captures the project, so the path is built fresh from the project on each
        // call.
        super(projectController, BUTTON_TITLE, null, project, () -> createFile(project));

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
    }
}
