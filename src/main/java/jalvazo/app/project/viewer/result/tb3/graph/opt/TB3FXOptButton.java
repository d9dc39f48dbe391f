/*
 * Base for the relaxation graph buttons. A subclass passes its subtitle and settings file name and
 * supplies the graph controller. This class fixes the title and colours, keeps the property, and
 * wraps a fresh controller in a TB3FXOptViewer each time the graph is opened. getPropertyWithSteps
 * is the shared test the subclasses' getWrapper methods use to decide whether a button is offered
 * at all.
 */
package jalvazo.app.project.viewer.result.tb3.graph.opt;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.graph.NLFXGraphButton;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;
import jalvazo.project.property.tb3.TB3ProjectGeometryList;
import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.project.tb3.TB3Project;

import java.io.File;
import java.io.IOException;

// a button of a graph of a ThreeBodyTB relaxation, shown once the relaxation has a step; its settings in the file
public abstract class TB3FXOptButton extends NLFXGraphButton<TB3FXOptViewer> {

    private static final String BUTTON_TITLE = "OPT";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: derive(seagreen, -10.0%)";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: honeydew";

    // the property of the project if its relaxation has a step, else null
    protected static TB3ProjectProperty getPropertyWithSteps(NLFXProjectController projectController, TB3Project project) {
        // A null controller, project, property or list ends in null, and so does a list with zero
        // steps.
        TB3ProjectProperty projectProperty = projectController == null || project == null ? null : project.getProperty();
        TB3ProjectGeometryList optList = projectProperty == null ? null : projectProperty.getOptList();
        return optList == null || optList.numGeometries() < 1 ? null : projectProperty;
    }

    protected TB3ProjectProperty projectProperty;

    protected TB3FXOptButton(NLFXProjectController projectController, TB3Project project, TB3ProjectProperty projectProperty,
            String subtitle, String fileName) {
        super(projectController, BUTTON_TITLE, subtitle);

        // Checked here because the subclasses' createController methods read projectProperty
        // without a null test.
        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }
        this.projectProperty = projectProperty;

        // A project with no folder path gets no property file; the rest of the set-up still runs.
        String propPath = project == null ? null : project.getDirectoryPath();
        if (propPath != null) {
            this.setPropertyFile(new File(propPath, fileName));
        }

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
    }

    protected abstract NLFXGraphViewerController createController();

    @Override
    protected TB3FXOptViewer createGraphViewer() throws IOException {
        // With no project controller there is no viewer; otherwise each call builds a new
        // controller from the subclass.
        return this.projectController == null ? null : new TB3FXOptViewer(this.createController());
    }
}
