/*
 * The button is offered only when the project property counts at least one classical step in
 * total. Its icon shows the classical step against that total, read from the property each time
 * updateIcon runs. It opens the log file named for the "classical" extension.
 */
package jalvazo.app.project.viewer.result.nnp.progress;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.log.NLFXLogButton;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.nnp.NNPProjectProperty;

// the progress of the fitting of the classical potential (steps of its log); pressed, it shows the log
public final class NNPFXClassicalProgressButton extends NLFXLogButton {

    private static final String BUTTON_TITLE = "classical";

    private static final String EXT = "classical";

    public static NLFXResultButtonWrapper<NNPFXClassicalProgressButton> getWrapper(NLFXProjectController projectController,
            NNPProject project) {
        NNPProjectProperty projectProperty = project == null ? null : project.getProperty();
        if (projectController == null || projectProperty == null || projectProperty.getClassicalTotal() < 1) {
            return null;
        }

        return () -> new NNPFXClassicalProgressButton(projectController, project, projectProperty);
    }

    private NNPProjectProperty projectProperty;

    private NNPFXClassicalProgressButton(NLFXProjectController projectController, NNPProject project,
            NNPProjectProperty projectProperty) {
        super(projectController, BUTTON_TITLE, project, project.getLogFileName(EXT));

        this.projectProperty = projectProperty;
        // Called after projectProperty is set, so the very first icon already shows the current
        // progress.
        this.updateIcon();
    }

    @Override
    protected void updateIcon() {
        // Without a property only the superclass update runs.
        if (this.projectProperty != null) {
            this.setProgress(this.projectProperty.getClassicalStep(), this.projectProperty.getClassicalTotal());
        }

        super.updateIcon();
    }
}
