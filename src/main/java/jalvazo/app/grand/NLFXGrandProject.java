/*
 * Base for the on-screen component of a grand project. It loads the shared NLFXGrandProject.fxml
 * next to this class, binds it to the given controller and keeps the project model it shows.
 */
package jalvazo.app.grand;

import jalvazo.app.NLFXAppComponent;
import jalvazo.project.grand.GrandProject;

import java.io.IOException;

import javafx.scene.input.KeyEvent;

public abstract class NLFXGrandProject<P extends GrandProject, C extends NLFXGrandProjectController>
        extends NLFXAppComponent<C> {

    protected P project;

    protected NLFXGrandProject(C controller, P project) throws IOException {
        super(NLFXGrandProject.class.getResource("NLFXGrandProject.fxml"), controller);

        // The check can only follow the super call, so a null project is rejected after the FXML
        // has loaded.
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;
    }

    public abstract void onKeyPressedWithTab(KeyEvent event);

} // end NLFXGrandProject
