/*
 * A result button for an NNM project that charts the adopted ratio of each replica against the
 * step, with its comment showing the replica count. getWrapper offers it only when the project has
 * a property with at least one replica. The wrapper sets the graph's property file in the project
 * directory when it builds the button. The chart comes from an NNMFXGraphViewerController over the
 * same property object, reading column 2 of each row.
 */
package jalvazo.app.project.viewer.result.nnm.graph;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.graph.NLFXGraphButton;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewer;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.property.nnm.NNMProjectProperty;

import java.io.File;
import java.io.IOException;

// the graph of the ratio of adopted moves of each replica against the step
public final class NNMFXAdoptedButton extends NLFXGraphButton<NLFXGraphViewer<NNMFXGraphViewerController>> {

    /**
     * The file name given to the graph base as its property file, inside the project directory.
     */
    private static final String FILE_NAME = ".nanolabo.graph.nnm.adopted";

    private static final String BUTTON_TITLE = "Adopted";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: derive(lightgoldenrodyellow, 5.0%)";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(teal, -10.0%)";

    private NNMProjectProperty projectProperty;

    public static NLFXResultButtonWrapper<NNMFXAdoptedButton> getWrapper(NLFXProjectController projectController, NNMProject project) {
        if (projectController == null) {
            return null;
        }

        NNMProjectProperty projectProperty = project == null ? null : project.getProperty();
        // A missing property or an empty replica map leaves nothing to plot, so no button is
        // offered.
        if (projectProperty == null || projectProperty.getReplicas().isEmpty()) {
            return null;
        }

        return () -> {
            NNMFXAdoptedButton button = new NNMFXAdoptedButton(projectController, projectProperty);
            // The property file is set inside the wrapper, so it is only set when the button is
            // actually built.
            button.setPropertyFile(new File(project.getDirectoryPath(), FILE_NAME));
            return button;
        };
    }

    private NNMFXAdoptedButton(NLFXProjectController projectController, NNMProjectProperty projectProperty) {
        super(projectController, BUTTON_TITLE, null);

        // getWrapper already filters out a null property, so this guards other construction paths.
        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectProperty = projectProperty;

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
        this.setCommentStyle(BUTTON_FONT_COLOR);
    }

    // the number of replicas
    @Override
    protected void updateIcon() {
        // Three replicas give "x3".
        this.setCommentText(this.projectProperty == null ? null : ("x" + this.projectProperty.getReplicas().size()));
    }

    @Override
    protected NLFXGraphViewer<NNMFXGraphViewerController> createGraphViewer() throws IOException {
        if (this.projectController == null) {
            return null;
        }

        // Column 2 selects the adopted ratio, and with no unit the y label is just the title. The
        // empty braces make an anonymous subclass of NLFXGraphViewer.
        return new NLFXGraphViewer<NNMFXGraphViewerController>(new NNMFXGraphViewerController(this.projectController,
                this.projectProperty, 2, BUTTON_TITLE, null)) {
        };
    }
}
