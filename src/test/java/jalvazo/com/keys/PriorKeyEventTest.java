/*
 * isPriorKeyEvent picks out a set of key presses. Tab and Print Screen count without a modifier,
 * and S counts only with the shortcut; plain S, shortcut-A and null are refused.
 */
package jalvazo.com.keys;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

class PriorKeyEventTest {

    /**
     * Shift and Alt are always false; the one flag fills both the Ctrl and the Meta positions of
     * the KeyEvent constructor.
     */
    private static KeyEvent key(KeyCode code, boolean shortcut) {
        // shortcut is Ctrl here (Meta on macOS)
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, shortcut, false, shortcut);
    }

    @Test
    void tellsTheKeysItNames() {
        assertTrue(PriorKeyEvent.isPriorKeyEvent(key(KeyCode.TAB, false)));
        assertTrue(PriorKeyEvent.isPriorKeyEvent(key(KeyCode.S, true)));
        assertTrue(PriorKeyEvent.isPriorKeyEvent(key(KeyCode.PRINTSCREEN, false)));
        assertFalse(PriorKeyEvent.isPriorKeyEvent(key(KeyCode.S, false)));
        assertFalse(PriorKeyEvent.isPriorKeyEvent(key(KeyCode.A, true)));
        // A null event gives false rather than an exception.
        assertFalse(PriorKeyEvent.isPriorKeyEvent(null));
    }
}
