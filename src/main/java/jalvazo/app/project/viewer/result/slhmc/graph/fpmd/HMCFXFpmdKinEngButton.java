/*
 * Offers a result button that plots the kinetic energy at each first-principles MD step, by giving
 * the shared FPMD graph controller a label and a kinetic-energy getter.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.fpmd;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphButton;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.slhmc.HMCProject;

// the kinetic energy of each step of the first-principles MD
public final class HMCFXFpmdKinEngButton extends HMCFXGraphButton {

    /**
     * Hands the inherited getWrapper the project's FPMD file name, this plot's own key string and
     * a factory for the button. The project must be non-null, because getFpmdFileName is called on
     * it directly.
     */
    public static NLFXResultButtonWrapper<HMCFXFpmdKinEngButton> getWrapper(NLFXProjectController projectController, HMCProject project) {
        return getWrapper(projectController, project, project.getFpmdFileName(), ".nanolabo.graph.fpmd.ekin",
                projectProperty -> new HMCFXFpmdKinEngButton(projectController, projectProperty));
    }

    private HMCFXFpmdKinEngButton(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        // The label's text before " /" becomes the series name, here "Kinetic energy", and the
        // lambda reads the value for step i.
        super(projectController, projectProperty, "FPMD", ".kin", "derive(darkorange, -20.0%)", "snow",
                property -> new HMCFXFpmdViewerController(projectController, property, "Kinetic energy / eV", (data, i) -> data.getKinetic(i)));
    }
}
