/*
 * Offers a "SYMM" log button with subtitle ".behler" for the file named by getRealBehlerFileName,
 * but only when that file has text. The log viewer gets the file through a supplier that calls
 * NNPLogFile.createFile.
 */
package jalvazo.app.project.viewer.result.nnp.log;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.log.NLFXLogButton;
import jalvazo.project.nnp.NNPProject;

public class NNPFXBehlerButton extends NLFXLogButton {

    private static final String BUTTON_TITLE = "SYMM";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: ivory";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(orange, -20.0%)";

    public static NLFXResultButtonWrapper<NNPFXBehlerButton> getWrapper(NLFXProjectController projectController, NNPProject project) {
        if (projectController == null || project == null) {
            return null;
        }

        String fileName = project.getRealBehlerFileName();
        // hasText is also false when the file name is null or the project has no folder, so no
        // button is offered then.
        if (!NNPLogFile.hasText(project, fileName)) {
            return null;
        }

        return () -> new NNPFXBehlerButton(projectController, project, ".behler", fileName);
    }

    private NNPFXBehlerButton(NLFXProjectController projectController, NNPProject project, String subtitle, String fileName) {
        super(projectController, BUTTON_TITLE, subtitle, project, () -> NNPLogFile.createFile(project, fileName));

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
    }
}
