/*
 * Button for the largest-force graph of a relaxation. getWrapper offers it only when
 * getPropertyWithSteps finds at least one step, and the lambda builds the button later with the
 * same controller, project and property.
 */
package jalvazo.app.project.viewer.result.tb3.graph.opt;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;
import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.project.tb3.TB3Project;

public final class TB3FXOptForceButton extends TB3FXOptButton {

    public static NLFXResultButtonWrapper<TB3FXOptForceButton> getWrapper(NLFXProjectController projectController,
            TB3Project project) {
        TB3ProjectProperty projectProperty = getPropertyWithSteps(projectController, project);
        return projectProperty == null ? null : () -> new TB3FXOptForceButton(projectController, project, projectProperty);
    }

    private TB3FXOptForceButton(NLFXProjectController projectController, TB3Project project, TB3ProjectProperty projectProperty) {
        // Subtitle ".force"; the base class resolves the settings file name inside the project
        // folder.
        super(projectController, project, projectProperty, ".force", ".nanolabo.graph.tb3opt.force");
    }

    @Override
    protected NLFXGraphViewerController createController() {
        // Each opening makes a new FORCE controller over the shared property.
        return new TB3FXOptViewerController(this.projectController, this.projectProperty, TB3FXOptViewerController.Kind.FORCE);
    }
}
