/*
 * Creates the Volume graph button only when a project has per-train results to show. getWrapper
 * checks the controller, the project property, the apriori NPH run setting and the per-train data.
 * It then checks that the per-train file exists, locally or through SSH, and is not empty,
 * returning null at the first failed check. The returned wrapper builds the button only when
 * called, attaching a property file in the project directory. The button keeps the project
 * property so createGraphViewer can build a volume viewer on demand.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.pertrain;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.graph.NLFXGraphButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.HMCProjectRuninfo;
import jalvazo.project.property.slhmc.pertrain.HMCPerTrainData;
import jalvazo.project.property.slhmc.pertrain.HMCProjectPerTrain;
import jalvazo.project.slhmc.HMCProject;

import java.io.File;
import java.io.IOException;

public final class HMCFXPerTrainVolumeButton extends NLFXGraphButton<HMCFXPerTrainVolumeViewer> {

    /**
     * File name joined to the project directory to give the property file of each button the
     * wrapper makes.
     */
    private static final String FILE_NAME = ".nanolabo.graph.pertrain.volume";

    private static final String BUTTON_TITLE = "Volume";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: maroon";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: ivory";

    public static NLFXResultButtonWrapper<HMCFXPerTrainVolumeButton> getWrapper(NLFXProjectController prjController,
            HMCProject project) {
        if (prjController == null) {
            return null;
        }

        HMCProjectProperty projectProperty = project == null ? null : project.getProperty();
        if (projectProperty == null) {
            return null;
        }

        HMCProjectRuninfo projectRuninfo = projectProperty.getRuninfo();
        // A missing runinfo counts the same as a run not using the apriori NPH setting, so no
        // button is offered.
        if (projectRuninfo == null || !projectRuninfo.isUsingAprioriNPH()) {
            return null;
        }

        HMCProjectPerTrain projectPerTrain = projectProperty.getPerTrain();
        if (projectPerTrain == null) {
            return null;
        }

        HMCPerTrainData perTrainData = projectPerTrain.getPerTrainData();
        if (perTrainData == null) {
            return null;
        }

        String dirPath = project == null ? null : project.getDirectoryPath();
        String fileName = project == null ? null : project.getPerTrainFileName();
        // A missing directory or file name leaves the tracked file null, and that null is still
        // passed to the Filoide factory below.
        File file = dirPath == null || fileName == null ? null : new File(dirPath, fileName);
        TrackedFile fileTracked = file == null ? null : new TrackedFile(file);
        if (fileTracked != null) {
            // The remote parent lets the same file be looked up on the SSH server when the project
            // runs remotely.
            fileTracked.setParentForRemote(project == null ? null : project.getDirectoryPathForRemote());
        }

        Filoide filoide = FiloideFactory.getInstance().getFiloide(fileTracked, createSSHServer(project));
        // The file must exist and hold at least one byte; an empty per-train file gives no button.
        if (filoide == null || !(filoide.isFile()) || filoide.length() <= 0L) {
            return null;
        }

        // Each call of the wrapper builds a new button and reads the project directory again.
        return () -> {
            HMCFXPerTrainVolumeButton button = new HMCFXPerTrainVolumeButton(prjController, projectProperty);
            String propPath = project == null ? null : project.getDirectoryPath();
            File propFile = propPath == null ? null : new File(propPath, FILE_NAME);
            if (propFile != null) {
                button.setPropertyFile(propFile);
            }

            return button;
        };
    }

    private HMCProjectProperty projectProperty;

    private HMCFXPerTrainVolumeButton(NLFXProjectController projectController, HMCProjectProperty projectProperty) {
        super(projectController, BUTTON_TITLE, null);

        // Fails at once, because createGraphViewer passes this property to every viewer it builds.
        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }
        this.projectProperty = projectProperty;

        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
    }

    @Override
    protected HMCFXPerTrainVolumeViewer createGraphViewer() throws IOException {
        // Without a controller no viewer can be built, so null is returned instead.
        if (this.projectController == null) {
            return null;
        }

        return new HMCFXPerTrainVolumeViewer(this.projectController, this.projectProperty);
    }
}
