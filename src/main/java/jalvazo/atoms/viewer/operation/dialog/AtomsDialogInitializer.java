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

    private Consumer<Dialog<?>> dialogInitializing;

    private AtomsDialogInitializer() {
        this.dialogInitializing = null;
    }

    public void setDialogInitializing(Consumer<Dialog<?>> dialogInitializing) {
        this.dialogInitializing = dialogInitializing;
    }

    // called by each operation dialog when it is made
    public void initializeDialog(Dialog<?> dialog) {
        if (this.dialogInitializing != null) {
            this.dialogInitializing.accept(dialog);
        }
    }
}
