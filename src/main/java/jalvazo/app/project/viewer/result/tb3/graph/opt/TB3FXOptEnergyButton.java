/*
 * Button for the total-energy graph of a relaxation. getWrapper offers it only when
 * getPropertyWithSteps finds at least one step, and the lambda builds the button later with the
 * same controller, project and property.
 */
package jalvazo.app.project.viewer.result.tb3.graph.opt;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;
import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.project.tb3.TB3Project;

public final class TB3FXOptEnergyButton extends TB3FXOptButton {

    public static NLFXResultButtonWrapper<TB3FXOptEnergyButton> getWrapper(NLFXProjectController projectController,
            TB3Project project) {
        TB3ProjectProperty projectProperty = getPropertyWithSteps(projectController, project);
        return projectProperty == null ? null : () -> new TB3FXOptEnergyButton(projectController, project, projectProperty);
    }

    private TB3FXOptEnergyButton(NLFXProjectController projectController, TB3Project project, TB3ProjectProperty projectProperty) {
        // Subtitle ".etot"; the base class resolves the settings file name inside the project
        // folder.
        super(projectController, project, projectProperty, ".etot", ".nanolabo.graph.tb3opt.energy");
    }

    @Override
    protected NLFXGraphViewerController createController() {
        // Each opening makes a new ENERGY controller over the shared property.
        return new TB3FXOptViewerController(this.projectController, this.projectProperty, TB3FXOptViewerController.Kind.ENERGY);
    }
}
