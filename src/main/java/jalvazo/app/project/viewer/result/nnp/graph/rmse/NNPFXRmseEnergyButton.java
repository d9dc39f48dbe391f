/*
 * Decides whether the energy RMSE graph button is offered for a neural network potential project,
 * and builds it on demand. getWrapper returns null unless there is a project controller, a project
 * property and at least one energy RMSE entry. Otherwise it returns a lambda that creates the
 * button and points it at a property file in the project directory. The button shows the current
 * entry count as its comment through updateIcon and opens an NNPFXRmseEnergyViewer over the same
 * property.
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

public final class NNPFXRmseEnergyButton extends NLFXGraphButton<NNPFXRmseEnergyViewer> {

    /**
     * Joined to the project directory and passed to setPropertyFile for this graph.
     */
    private static final String FILE_NAME = ".nanolabo.graph.rmse.ene";

    private static final String BUTTON_TITLE = "RMSE";

    private static final String BUTTON_SUBTITLE = ".energy";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: navy";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(lightgoldenrodyellow, 5.0%)";

    private NNPProjectProperty projectProperty;

    public static NLFXResultButtonWrapper<NNPFXRmseEnergyButton> getWrapper(NLFXProjectController projectController,
            NNPProject project) {
        if (projectController == null) {
            return null;
        }

        NNPProjectProperty projectProperty = project == null ? null : project.getProperty();
        if (projectProperty == null) {
            return null;
        }

        // A missing or empty energy RMSE list leaves nothing to plot, so no button is offered.
        NNPProjectRMSEs projectRMSEs = projectProperty.getRmseEnergies();
        if (projectRMSEs == null) {
            return null;
        } else if (projectRMSEs.numRMSEs() < 1) {
            return null;
        } else {
            return () -> {
                NNPFXRmseEnergyButton button = new NNPFXRmseEnergyButton(projectController, projectProperty);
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
     * Only the wrapper's lambda creates instances; a null property throws
     * IllegalArgumentException. Title and comment share the navy text style.
     */
    private NNPFXRmseEnergyButton(NLFXProjectController projectController, NNPProjectProperty projectProperty) {
        super(projectController, BUTTON_TITLE, BUTTON_SUBTITLE);

        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectProperty = projectProperty;

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
        this.setCommentStyle(BUTTON_FONT_COLOR);
    }

    /**
     * Comment text shows the energy RMSE entry count: 40 entries give "#40". Without an energy
     * RMSE list the comment is cleared with null.
     */
    @Override
    protected void updateIcon() {
        NNPProjectRMSEs projectRMSEs = this.projectProperty == null ? null : this.projectProperty.getRmseEnergies();
        if (projectRMSEs == null) {
            this.setCommentText(null);

            return;
        }

        int epoch = projectRMSEs.numRMSEs();
        this.setCommentText(new StringBuilder().append("#").append(epoch).toString());
    }

    @Override
    protected NNPFXRmseEnergyViewer createGraphViewer() throws IOException {
        // With no controller, no viewer is created and null goes back to the base class.
        if (this.projectController == null) {
            return null;
        } else {
            return new NNPFXRmseEnergyViewer(this.projectController, this.projectProperty);
        }
    }

}
