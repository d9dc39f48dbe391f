/*
 * Offers a button for the charge test graph only when the project's tested file for "charge"
 * exists and is not empty. The wrapper builds the button lazily and attaches the project-folder
 * property file that holds the graph settings. Its viewer is an NNPFXTestedViewer for charge in
 * units of e.
 */
package jalvazo.app.project.viewer.result.nnp.graph.tested;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.graph.NLFXGraphButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.project.nnp.NNPProject;

import java.io.File;
import java.io.IOException;

public final class NNPFXTestedChargeButton extends NLFXGraphButton<NNPFXTestedViewer> {

    private static final String FILE_NAME = ".nanolabo.graph.tested.charge";

    private static final String BUTTON_TITLE = "TEST";

    private static final String BUTTON_SUBTITLE = ".charge";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: lightgoldenrodyellow";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(seagreen, -10.0%)";

    public static NLFXResultButtonWrapper<NNPFXTestedChargeButton> getWrapper(NLFXProjectController projectController, NNPProject project) {
        if (projectController == null || project == null) {
            return null;
        }

        Filoide filoide = NNPFXTestedViewerController.getFiloide(project, "charge");
        // This is the same lookup the viewer controller uses to read its data, so the button
        // appears only when the viewer has a non-empty file to read.
        if (filoide == null || !filoide.isFile() || filoide.length() <= 0L) {
            return null;
        }

        return () -> {
            NNPFXTestedChargeButton button = new NNPFXTestedChargeButton(projectController, project);
            button.setPropertyFile(new File(project.getDirectoryPath(), FILE_NAME));
            return button;
        };
    }

    private NNPProject project;

    private NNPFXTestedChargeButton(NLFXProjectController projectController, NNPProject project) {
        super(projectController, BUTTON_TITLE, BUTTON_SUBTITLE);

        this.project = project;

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
    }

    @Override
    protected NNPFXTestedViewer createGraphViewer() throws IOException {
        // Without a project controller no viewer is made and null is returned.
        return this.projectController == null ? null
                : new NNPFXTestedViewer(this.projectController, this.project, "charge", "Charge", "e");
    }
}
