/*
 * Offers a result button that plots the total energy at each first-principles MD step, by giving
 * the shared FPMD graph controller a label and a total-energy getter.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.fpmd;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphButton;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.slhmc.HMCProject;

// the total energy of each step of the first-principles MD
public final class HMCFXFpmdTotEngButton extends HMCFXGraphButton {

    public static NLFXResultButtonWrapper<HMCFXFpmdTotEngButton> getWrapper(NLFXProjectController projectController, HMCProject project) {
        // Hands getWrapper the project's FPMD file name, this plot's key string and a factory for
        // the button. The project is used without a null check, so it must be non-null.
        return getWrapper(projectController, project, project.getFpmdFileName(), ".nanolabo.graph.fpmd.etot",
                projectProperty -> new HMCFXFpmdTotEngButton(projectController, projectProperty));
    }

    private HMCFXFpmdTotEngButton(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        // The series name becomes "Total energy" once the label is cut at " /", and getTotal
        // supplies each step's value.
        super(projectController, projectProperty, "FPMD", ".tot", "derive(darkorange, -20.0%)", "snow",
                property -> new HMCFXFpmdViewerController(projectController, property, "Total energy / eV", (data, i) -> data.getTotal(i)));
    }
}
