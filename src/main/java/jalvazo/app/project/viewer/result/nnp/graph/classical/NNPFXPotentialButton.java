/*
 * Decides whether the LJ-like classical potential graph button is offered for a neural network
 * potential project, and if so returns a lambda that builds it on demand. getWrapper walks from
 * the project's property to its potential and potential data, then checks the classical CSV file
 * in the project directory through a Filoide that can also reach it on a remote server. Any failed
 * step yields null, so no button appears. A built button keeps the project property and passes it
 * to a new NNPFXPotentialViewer when the base class asks for a graph viewer.
 */
package jalvazo.app.project.viewer.result.nnp.graph.classical;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.graph.NLFXGraphButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.project.property.nnp.classical.NNPPotentialData;
import jalvazo.project.property.nnp.classical.NNPProjectPotential;

import java.io.File;
import java.io.IOException;

public final class NNPFXPotentialButton extends NLFXGraphButton<NNPFXPotentialViewer> {

    /**
     * Joined to the project directory and handed to setPropertyFile on each button the wrapper
     * builds.
     */
    private static final String FILE_NAME = ".nanolabo.graph.ljlike";

    private static final String BUTTON_TITLE = "LJ-like";

    private static final String BUTTON_SUBTITLE = ".pot";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: derive(lightgoldenrodyellow, 5.0%)";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: derive(navy, -10.0%)";

    /**
     * Kept only to build the viewer; the constructor rejects null, so createGraphViewer passes it
     * on without a check.
     */
    private NNPProjectProperty projectProperty;

    public static NLFXResultButtonWrapper<NNPFXPotentialButton> getWrapper(NLFXProjectController projectController,
            NNPProject project) {
        if (projectController == null) {
            return null;
        }

        NNPProjectProperty projectProperty = project == null ? null : project.getProperty();
        if (projectProperty == null) {
            return null;
        }

        NNPProjectPotential projectPotential = projectProperty.getPotential();
        if (projectPotential == null) {
            return null;
        }

        NNPPotentialData potentialData = projectPotential.getPotentialData();
        if (potentialData == null) {
            return null;
        }

        // A potential with no atom pairs or no sampled points has nothing to plot, so no button is
        // offered.
        if (potentialData.numPairs() < 1) {
            return null;
        }

        if (potentialData.numPoints() < 1) {
            return null;
        }

        String dirPath = project == null ? null : project.getDirectoryPath();
        String fileName = project == null ? null : project.getClassicalCsvFileName();
        File file = null;
        if (dirPath != null && fileName != null) {
            file = new File(dirPath, fileName);
        }

        // The tracked file also records the project's remote directory path, and is paired with
        // the server from createSSHServer when the Filoide is obtained.
        TrackedFile fileTracked = file == null ? null : new TrackedFile(file);
        if (fileTracked != null) {
            fileTracked.setParentForRemote(project == null ? null : project.getDirectoryPathForRemote());
        }

        Filoide filoide = fileTracked == null ? null
                : FiloideFactory.getInstance().getFiloide(fileTracked, createSSHServer(project));

        // The button is offered only when the CSV is an existing regular file of at least one
        // byte. The lambda defers building the button until the wrapper is invoked.
        if (filoide != null && filoide.isFile() && filoide.length() > 0L) {
            return () -> {
                NNPFXPotentialButton button = new NNPFXPotentialButton(projectController, projectProperty);
                String propPath = project == null ? null : project.getDirectoryPath();
                File propFile = propPath == null ? null : new File(propPath, FILE_NAME);
                if (propFile != null) {
                    button.setPropertyFile(propFile);
                }
                return button;
            };

        } else {
            return null;
        }
    }

    /**
     * Private, so instances come only from the wrapper's lambda; a null property throws
     * IllegalArgumentException before any styling is applied.
     */
    private NNPFXPotentialButton(NLFXProjectController projectController, NNPProjectProperty projectProperty) {
        super(projectController, BUTTON_TITLE, BUTTON_SUBTITLE);

        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectProperty = projectProperty;

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
    }

    @Override
    protected NNPFXPotentialViewer createGraphViewer() throws IOException {
        // With no project controller, no viewer is created and null goes back to the base class.
        if (this.projectController == null) {
            return null;
        } else {
            return new NNPFXPotentialViewer(this.projectController, this.projectProperty);
        }
    }

}
