/*
 * Base for SLHMC graph buttons. A subclass calls getWrapper with the data file to check, a
 * property file name and a maker. The wrapper builds the button only when that data file is
 * non-empty, then attaches the property file. createGraphViewer asks the stored controller maker
 * for a new controller on the same property and wraps it in an HMCFXGraphViewer.
 */
package jalvazo.app.project.viewer.result.slhmc.graph;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.graph.NLFXGraphButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.slhmc.HMCProject;

import java.io.File;
import java.io.IOException;
import java.util.function.Function;

// a graph of SLHMC, shown when its file has data; its settings are kept in a property file of the project
public abstract class HMCFXGraphButton extends NLFXGraphButton<HMCFXGraphViewer> {

    // the button that the maker makes, if the file of the project has data
    protected static <B extends HMCFXGraphButton> NLFXResultButtonWrapper<B> getWrapper(NLFXProjectController projectController,
            HMCProject project, String fileName, String propName, Function<HMCProjectProperty, B> maker) {
        HMCProjectProperty projectProperty = project == null ? null : project.getProperty();
        if (projectController == null || projectProperty == null) {
            return null;
        }

        TrackedFile file = new TrackedFile(project.getDirectoryPath(), fileName);
        file.setParentForRemote(project.getDirectoryPathForRemote());
        // The file is looked up locally or on the project's SSH server through the remote parent;
        // a missing or empty file means no button.
        Filoide filoide = FiloideFactory.getInstance().getFiloide(file, createSSHServer(project));
        if (filoide == null || !filoide.isFile() || filoide.length() <= 0L) {
            return null;
        }

        return () -> {
            B button = maker.apply(projectProperty);
            // The property file is placed in the local project folder, whichever server holds the
            // data file.
            button.setPropertyFile(new File(project.getDirectoryPath(), propName));
            return button;
        };
    }

    private HMCProjectProperty projectProperty;

    private Function<HMCProjectProperty, HMCFXGraphViewerController<?, ?>> controllerMaker;

    protected HMCFXGraphButton(NLFXProjectController projectController, HMCProjectProperty projectProperty, String title,
            String subtitle, String color, String background,
            Function<HMCProjectProperty, HMCFXGraphViewerController<?, ?>> controllerMaker) {
        super(projectController, title, subtitle);

        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectProperty = projectProperty;
        this.controllerMaker = controllerMaker;
        // Color and background arrive as bare CSS values and are made into rules here, e.g.
        // "seagreen" becomes "-fx-background-color: seagreen".
        this.setIconStyle("-fx-background-color: " + background);
        this.setTitleStyle("-fx-text-fill: " + color);
    }

    @Override
    protected HMCFXGraphViewer createGraphViewer() throws IOException {
        return this.projectController == null ? null : new HMCFXGraphViewer(this.controllerMaker.apply(this.projectProperty));
    }
}
