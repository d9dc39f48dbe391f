package jalvazo.app.project.viewer.result.nnp.progress;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.log.NLFXLogButton;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.nnp.NNPProjectProperty;

import javafx.scene.control.ProgressBar;

// the progress of the fitting of the classical potential (steps of its log); pressed, it shows the log
public final class NNPFXClassicalProgressButton extends NLFXLogButton {

    private static final String BUTTON_TITLE = "classical";

    private static final String BUTTON_SUBTITLE = ".progress";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: navy";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(lightgoldenrodyellow, -8.0%)";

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

    private ProgressBar progressBar;

    private NNPFXClassicalProgressButton(NLFXProjectController projectController, NNPProject project,
            NNPProjectProperty projectProperty) {
        super(projectController, BUTTON_TITLE, BUTTON_SUBTITLE, project, () -> {
            TrackedFile file = new TrackedFile(project.getDirectoryPath(), project.getLogFileName(EXT));
            file.setParentForRemote(project.getDirectoryPathForRemote());
            return file;
        });

        this.projectProperty = projectProperty;
        this.progressBar = new ProgressBar();
        this.progressBar.setMaxWidth(64.0);
        this.getChildren().add(this.progressBar);

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle("-fx-font-size: 1.0em; " + BUTTON_FONT_COLOR, BUTTON_FONT_COLOR);
        this.setCommentStyle(BUTTON_FONT_COLOR);
        this.updateIcon();
    }

    @Override
    protected void updateIcon() {
        if (this.projectProperty != null && this.progressBar != null) {
            int step = this.projectProperty.getClassicalStep();
            int total = this.projectProperty.getClassicalTotal();
            this.progressBar.setProgress(total < 1 ? 0.0 : Math.min(1.0, (double) step / total));
            this.setCommentText(step + " / " + total);
        }

        super.updateIcon();
    }
}
