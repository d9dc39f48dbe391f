/*
 * Reports whether a JavaFX key event is one of a fixed set: TAB, PRINTSCREEN, or the shortcut
 * modifier with Q, W, S or LEFT. A null event yields false.
 */
package jalvazo.com.keys;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public final class PriorKeyEvent {

    private PriorKeyEvent() {
    }

    public static boolean isPriorKeyEvent(KeyEvent event) {
        if (event == null) {
            return false;
        }

        KeyCode keyCode = event.getCode();

        if (KeyCode.TAB.equals(keyCode)) {
            return true;
        }

        // isShortcutDown follows the platform shortcut key, Ctrl on Windows and Linux and Meta on
        // macOS, so one table serves each platform.
        if (event.isShortcutDown() && KeyCode.Q.equals(keyCode)) {
            return true;
        }

        if (event.isShortcutDown() && KeyCode.W.equals(keyCode)) {
            return true;
        }

        if (event.isShortcutDown() && KeyCode.S.equals(keyCode)) {
            return true;
        }

        if (event.isShortcutDown() && KeyCode.LEFT.equals(keyCode)) {
            return true;
        }

        if (KeyCode.PRINTSCREEN.equals(keyCode)) {
            return true;
        }

        return false;
    }
}
