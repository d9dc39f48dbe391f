/*
 * Offers a "LOG" button for the project's log file of a given extension, with subtitle "." plus
 * that extension, only when the file has text. The log viewer gets the file through a supplier
 * that calls NNPLogFile.createFile.
 */
package jalvazo.app.project.viewer.result.nnp.log;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.log.NLFXLogButton;
import jalvazo.project.nnp.NNPProject;

public class NNPFXOutputButton extends NLFXLogButton {

    private static final String BUTTON_TITLE = "LOG";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: ivory";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(darkorange, -16.0%)";

    public static NLFXResultButtonWrapper<NNPFXOutputButton> getWrapper(NLFXProjectController projectController, NNPProject project, String ext) {
        if (projectController == null || project == null) {
            return null;
        }

        // Example: ext "classical" gives subtitle ".classical" and the file that
        // getLogFileName("classical") names.
        String fileName = project.getLogFileName(ext);
        if (!NNPLogFile.hasText(project, fileName)) {
            return null;
        }

        return () -> new NNPFXOutputButton(projectController, project, "." + ext, fileName);
    }

    private NNPFXOutputButton(NLFXProjectController projectController, NNPProject project, String subtitle, String fileName) {
        super(projectController, BUTTON_TITLE, subtitle, project, () -> NNPLogFile.createFile(project, fileName));

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
    }
}
