/*
 * Shows SLHMC progress as a log button. getWrapper offers it only when the run info plans at least
 * one FPMD or DFT step. updateIcon then sets the progress from the data points read so far against
 * that planned total before the log button's own icon update runs.
 */
package jalvazo.app.project.viewer.result.slhmc.progress;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.log.NLFXLogButton;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.HMCProjectRuninfo;
import jalvazo.project.property.slhmc.fpmd.HMCFpmdData;
import jalvazo.project.property.slhmc.perdft.HMCPerDftData;
import jalvazo.project.slhmc.HMCProject;

// the progress of SLHMC (steps of FPMD and DFT done, of those the log announces); pressed, it shows the log
public final class HMCFXProgressButton extends NLFXLogButton {

    private static final String BUTTON_TITLE = "HMC";

    public static NLFXResultButtonWrapper<HMCFXProgressButton> getWrapper(NLFXProjectController projectController, HMCProject project) {
        HMCProjectProperty projectProperty = project == null ? null : project.getProperty();
        HMCProjectRuninfo runinfo = projectProperty == null ? null : projectProperty.getRuninfo();
        if (projectController == null || runinfo == null || runinfo.getFpmdSteps() + runinfo.getDftSteps() < 1) {
            return null;
        }

        return () -> new HMCFXProgressButton(projectController, project, projectProperty);
    }

    private HMCProjectProperty projectProperty;

    private HMCFXProgressButton(NLFXProjectController projectController, HMCProject project, HMCProjectProperty projectProperty) {
        super(projectController, BUTTON_TITLE, project, project.getLogFileName());

        this.projectProperty = projectProperty;
        // updateIcon skips the progress while projectProperty is null, so it is called again here
        // once the field is set.
        this.updateIcon();
    }

    @Override
    protected void updateIcon() {
        if (this.projectProperty != null) {
            HMCProjectRuninfo runinfo = this.projectProperty.getRuninfo();
            HMCFpmdData fpmd = this.projectProperty.getFpmd() == null ? null : this.projectProperty.getFpmd().getFpmdData();
            HMCPerDftData perDft = this.projectProperty.getPerDft() == null ? null : this.projectProperty.getPerDft().getPerDftData();
            // Example: 100 FPMD and 50 DFT steps give a total of 150, and 80 FPMD plus 10 per-DFT
            // points show 90 of 150. Point counts above 150 are capped at 150, and a terminated
            // run shows 150 at once.
            int total = runinfo.getFpmdSteps() + runinfo.getDftSteps();
            int step = runinfo.isTerminated() ? total
                    : Math.min(total, (fpmd == null ? 0 : fpmd.numPoints()) + (perDft == null ? 0 : perDft.numPoints()));
            this.setProgress(step, total);
        }

        // Runs whether or not a property is present, so the base icon update always happens.
        super.updateIcon();
    }
}
