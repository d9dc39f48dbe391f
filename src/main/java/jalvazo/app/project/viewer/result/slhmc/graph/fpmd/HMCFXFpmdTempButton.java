/*
 * Offers a result button that plots the temperature at each first-principles MD step, by giving
 * the shared FPMD graph controller a label and a temperature getter.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.fpmd;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphButton;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.slhmc.HMCProject;

// the temperature of each step of the first-principles MD
public final class HMCFXFpmdTempButton extends HMCFXGraphButton {

    /**
     * Gives the inherited getWrapper the project's FPMD file name, this plot's key string and a
     * factory for the button. The project must not be null, since getFpmdFileName is called on it
     * directly.
     */
    public static NLFXResultButtonWrapper<HMCFXFpmdTempButton> getWrapper(NLFXProjectController projectController, HMCProject project) {
        return getWrapper(projectController, project, project.getFpmdFileName(), ".nanolabo.graph.fpmd.temp",
                projectProperty -> new HMCFXFpmdTempButton(projectController, projectProperty));
    }

    private HMCFXFpmdTempButton(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        // The label "Temperature / K" yields the series name "Temperature", and getTemperature
        // supplies the value for step i.
        super(projectController, projectProperty, "FPMD", ".temp", "derive(darkorange, -20.0%)", "snow",
                property -> new HMCFXFpmdViewerController(projectController, property, "Temperature / K", (data, i) -> data.getTemperature(i)));
    }
}
