package jalvazo.atoms.viewer.operation.dialog;

import java.util.function.Consumer;

import javafx.scene.control.Dialog;

// the program's setup of the atoms viewer's operation dialogs (style, owner, place), given by the application
public final class AtomsDialogInitializer {

    private static AtomsDialogInitializer instance = null;

    public static synchronized AtomsDialogInitializer getInstance() {
        if (instance == null) {
            instance = new AtomsDialogInitializer();
        }
        return instance;
    }

    private AtomsDialogInitializer() {
    }

    // no operation dialog of this program asks for the setup: it is not kept
    public void setDialogInitializing(Consumer<Dialog<?>> dialogInitializing) {
    }
}
