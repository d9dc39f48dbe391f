/*
 * Offers a result button that plots the potential energy at each first-principles MD step, by
 * giving the shared FPMD graph controller a label and a potential-energy getter.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.fpmd;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphButton;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.slhmc.HMCProject;

// the potential energy of each step of the first-principles MD
public final class HMCFXFpmdPotEngButton extends HMCFXGraphButton {

    /**
     * Passes the project's FPMD file name, a key string used by no other plot here, and a factory
     * for the button to the inherited getWrapper. The project is dereferenced without a null
     * check.
     */
    public static NLFXResultButtonWrapper<HMCFXFpmdPotEngButton> getWrapper(NLFXProjectController projectController, HMCProject project) {
        return getWrapper(projectController, project, project.getFpmdFileName(), ".nanolabo.graph.fpmd.epot",
                projectProperty -> new HMCFXFpmdPotEngButton(projectController, projectProperty));
    }

    private HMCFXFpmdPotEngButton(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        // The series name is cut from the label at " /", giving "Potential energy", and
        // getPotential supplies each step's value.
        super(projectController, projectProperty, "FPMD", ".pot", "derive(darkorange, -20.0%)", "snow",
                property -> new HMCFXFpmdViewerController(projectController, property, "Potential energy / eV", (data, i) -> data.getPotential(i)));
    }
}
