/*
 * Builds the result-view button that opens a per-step kinetic-energy graph for an HMC project.
 * getWrapper checks the project, its per-DFT data and the per-DFT file, with no run-info
 * condition, then returns a lambda that builds the button only when called. The button shows the
 * number of per-DFT points as its comment and, in createGraphViewer, hands the stored project
 * property with the controller to a new HMCFXPerDftKinEngViewer, or returns null without a
 * controller.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.perdft;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.graph.NLFXGraphButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.perdft.HMCPerDftData;
import jalvazo.project.property.slhmc.perdft.HMCProjectPerDft;
import jalvazo.project.slhmc.HMCProject;

import java.io.File;
import java.io.IOException;

public final class HMCFXPerDftKinEngButton extends NLFXGraphButton<HMCFXPerDftKinEngViewer> {

    /**
     * Property file name joined to the project directory and given to setPropertyFile; it differs
     * from the other graph buttons' names.
     */
    private static final String FILE_NAME = ".nanolabo.graph.perdft.ekin";

    private static final String BUTTON_TITLE = "HMC";

    private static final String BUTTON_SUBTITLE = ".kin";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: derive(limegreen, -20.0%)";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: snow";

    private HMCProjectProperty projectProperty;

    /**
     * Returns null unless there is a controller, a project property, loaded per-DFT data and a
     * per-DFT file that resolves to a non-empty regular file.
     */
    public static NLFXResultButtonWrapper<HMCFXPerDftKinEngButton> getWrapper(NLFXProjectController projectController,
            HMCProject project) {
        if (projectController == null) {
            return null;
        }

        HMCProjectProperty projectProperty = project == null ? null : project.getProperty();
        if (projectProperty == null) {
            return null;
        }

        HMCProjectPerDft projectPerDft = projectProperty.getPerDft();
        if (projectPerDft == null) {
            return null;
        }

        HMCPerDftData perDftData = projectPerDft.getPerDftData();
        if (perDftData == null) {
            return null;
        }

        String dirPath = project == null ? null : project.getDirectoryPath();
        String fileName = project == null ? null : project.getPerDftFileName();
        File file = null;
        if (dirPath != null && fileName != null) {
            file = new File(dirPath, fileName);
        }

        // The tracked file also gets the project's remote directory path; when either path part is
        // missing, a null tracked file is passed on to the factory.
        TrackedFile fileTracked = file == null ? null : new TrackedFile(file);
        if (fileTracked != null) {
            fileTracked.setParentForRemote(project == null ? null : project.getDirectoryPathForRemote());
        }

        Filoide filoide = FiloideFactory.getInstance().getFiloide(fileTracked, createSSHServer(project));
        // A zero-length file counts as absent, so a file that exists but holds nothing yields no
        // button.
        if (filoide == null || !filoide.isFile() || filoide.length() <= 0L) {
            return null;
        }

        // The checks run now, but each call of the returned lambda builds a fresh button and sets
        // its property file.
        return () -> {
            HMCFXPerDftKinEngButton button = new HMCFXPerDftKinEngButton(projectController, projectProperty);
            String propPath = project == null ? null : project.getDirectoryPath();
            File propFile = propPath == null ? null : new File(propPath, FILE_NAME);
            if (propFile != null) {
                button.setPropertyFile(propFile);
            }
            return button;
        };
    }

    /**
     * Private, so buttons come only from getWrapper, which has already checked that
     * projectProperty is non-null.
     */
    private HMCFXPerDftKinEngButton(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        super(projectController, BUTTON_TITLE, BUTTON_SUBTITLE);
        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectProperty = projectProperty;

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
        // The point count that updateIcon writes is drawn in the same color as the title.
        this.setCommentStyle(BUTTON_FONT_COLOR);
    }

    @Override
    protected void updateIcon() {
        HMCProjectPerDft projectPerDft = this.projectProperty == null ? null : this.projectProperty.getPerDft();
        HMCPerDftData perDftData = projectPerDft == null ? null : projectPerDft.getPerDftData();

        if (perDftData == null) {
            this.setCommentText(null);
            return;
        }

        int iStep = perDftData.numPoints();
        this.setCommentText(new StringBuilder("#").append(iStep).toString());
    }

    @Override
    protected HMCFXPerDftKinEngViewer createGraphViewer() throws IOException {
        if (this.projectController == null) {
            return null;
        }
        return new HMCFXPerDftKinEngViewer(this.projectController, this.projectProperty);
    }
}
