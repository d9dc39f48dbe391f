/*
 * Decides whether the force RMSE graph button is offered for a neural network potential project,
 * and builds it on demand. getWrapper returns null unless there is a project controller, a project
 * property and at least one force RMSE entry. Otherwise it returns a lambda that creates the
 * button and points it at a property file in the project directory. The button opens an
 * NNPFXRmseForceViewer over the same property.
 */
package jalvazo.app.project.viewer.result.nnp.graph.rmse;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.graph.NLFXGraphButton;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.project.property.nnp.NNPProjectRMSEs;

import java.io.File;
import java.io.IOException;

public final class NNPFXRmseForceButton extends NLFXGraphButton<NNPFXRmseForceViewer> {

    /**
     * Joined to the project directory and passed to setPropertyFile for this graph.
     */
    private static final String FILE_NAME = ".nanolabo.graph.rmse.force";

    private static final String BUTTON_TITLE = "RMSE";

    private static final String BUTTON_SUBTITLE = ".force";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: navy";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(lightgoldenrodyellow, 5.0%)";

    private NNPProjectProperty projectProperty;

    public static NLFXResultButtonWrapper<NNPFXRmseForceButton> getWrapper(NLFXProjectController projectController,
            NNPProject project) {
        if (projectController == null) {
            return null;
        }

        NNPProjectProperty projectProperty = project == null ? null : project.getProperty();
        if (projectProperty == null) {
            return null;
        }

        // A missing or empty force RMSE list leaves nothing to plot, so no button is offered.
        NNPProjectRMSEs projectRMSEs = projectProperty.getRmseForces();
        if (projectRMSEs == null) {
            return null;
        } else if (projectRMSEs.numRMSEs() < 1) {
            return null;
        } else {
            return () -> {
                NNPFXRmseForceButton button = new NNPFXRmseForceButton(projectController, projectProperty);
                String propPath = project == null ? null : project.getDirectoryPath();
                File propFile = propPath == null ? null : new File(propPath, FILE_NAME);
                if (propFile != null) {
                    button.setPropertyFile(propFile);
                }
                return button;
            };
        }
    }

    /**
     * Only the wrapper's lambda creates instances; a null property throws IllegalArgumentException
     * before the icon and title styles are set.
     */
    private NNPFXRmseForceButton(NLFXProjectController projectController, NNPProjectProperty projectProperty) {
        super(projectController, BUTTON_TITLE, BUTTON_SUBTITLE);

        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectProperty = projectProperty;

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
    }

    @Override
    protected NNPFXRmseForceViewer createGraphViewer() throws IOException {
        // With no controller, no viewer is created and null goes back to the base class.
        if (this.projectController == null) {
            return null;
        } else {
            return new NNPFXRmseForceViewer(this.projectController, this.projectProperty);
        }
    }

}
