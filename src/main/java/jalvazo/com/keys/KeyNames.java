package jalvazo.com.keys;

import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;

// names of keys as this platform shows them.
public final class KeyNames {

    private KeyNames() {
    }

    // the shortcut (Ctrl, or Command on macOS) with the key, e.g. "Ctrl+Q".
    public static String getShortcut(KeyCode keyCode) {
        return keyCode == null ? null : new KeyCodeCombination(keyCode, KeyCombination.SHORTCUT_DOWN).getDisplayText();
    }
}
