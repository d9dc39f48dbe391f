/*
 * Supplies the result button for the SCF energy-difference graph. getWrapper returns null unless
 * the controller, project, property and SCF data are all present and there are at least two SCF
 * steps. Otherwise it returns a lambda that builds the button only when called and points it at a
 * hidden file in the project directory. When asked, the button opens a TB3FXScfEDiffViewer for the
 * same property.
 */
package jalvazo.app.project.viewer.result.tb3.graph.scf;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.graph.NLFXGraphButton;
import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.project.property.tb3.TB3ProjectScfData;
import jalvazo.project.tb3.TB3Project;

import java.io.File;
import java.io.IOException;

public final class TB3FXScfEDiffButton extends NLFXGraphButton<TB3FXScfEDiffViewer> {

    /**
     * Joined to the project directory path in getWrapper to form the button's property file.
     */
    private static final String FILE_NAME = ".nanolabo.graph.tb3scf.ediff";
    private static final String BUTTON_TITLE = "SCF";
    private static final String BUTTON_SUBTITLE = ".ediff";
    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: derive(red, 35.0%)";
    private static final String BUTTON_BACKGROUND = "-fx-background-color: snow";

    private TB3ProjectProperty projectProperty;

    public static NLFXResultButtonWrapper<TB3FXScfEDiffButton> getWrapper(NLFXProjectController projectController,
            TB3Project project) {
        if (projectController == null) {
            return null;
        }

        TB3ProjectProperty projectProperty = project == null ? null : project.getProperty();
        if (projectProperty == null) {
            return null;
        }

        TB3ProjectScfData projectScfData = projectProperty.getScfData();
        // Two steps are needed because the difference graph starts plotting at step index 1, so a
        // single step would leave it empty.
        if (projectScfData == null || projectScfData.numScfSteps() < 2) {
            return null;
        }

        // The lambda captures the controller, project and property checked above, and each call
        // creates a new button.
        return () -> {
            TB3FXScfEDiffButton button = new TB3FXScfEDiffButton(projectController, projectProperty);
            String propPath = project == null ? null : project.getDirectoryPath();
            File propFile = propPath == null ? null : new File(propPath, FILE_NAME);
            if (propFile != null) {
                button.setPropertyFile(propFile);
            }

            return button;
        };
    }

    /**
     * Private, so buttons are made only through the lambda from getWrapper.
     */
    private TB3FXScfEDiffButton(NLFXProjectController projectController, TB3ProjectProperty projectProperty) {
        super(projectController, BUTTON_TITLE, BUTTON_SUBTITLE);

        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }
        this.projectProperty = projectProperty;

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
    }

    @Override
    protected TB3FXScfEDiffViewer createGraphViewer() throws IOException {
        // projectController is the base-class field; without it no viewer is made.
        if (projectController == null) {
            return null;
        }

        return new TB3FXScfEDiffViewer(projectController, projectProperty);
    }

}
