package jalvazo.com.mouse;

import jalvazo.com.env.Environments;

import javafx.scene.input.MouseEvent;

public final class MouseButtons {

    private MouseButtons() {
    }

    // the secondary button, or on macOS the primary one with Control.
    public static boolean isSecondaryButtonDown(MouseEvent event) {
        if (event == null) {
            return false;
        }
        if (event.isSecondaryButtonDown()) {
            return true;
        }
        return Environments.isMac() && event.isPrimaryButtonDown() && event.isControlDown();
    }
}
