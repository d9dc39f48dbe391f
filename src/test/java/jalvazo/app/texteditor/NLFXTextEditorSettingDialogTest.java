/*
 * Checks that the text editor settings dialog saves a font family and size that later text areas
 * pick up. It also checks that the dialog refuses an unknown family or an out-of-range size, and
 * that it drops its style sheet when both fields are blank.
 */
package jalvazo.app.texteditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import jalvazo.TestEnv;
import jalvazo.app.NLFXAppUtil;
import jalvazo.app.setting.DialogDriver;

import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;

import org.junit.jupiter.api.Test;

class NLFXTextEditorSettingDialogTest {

    /**
     * applyCss makes the default style sheets take effect at once, so getFont shows the font they
     * set without a layout pass.
     */
    private static Font fontOfTextArea() throws Exception {
        return TestEnv.onFX(() -> {
            TextArea textArea = new TextArea();
            Scene scene = new Scene(new StackPane(textArea));
            NLFXAppUtil.initializeDefaultStyleSheets(scene.getStylesheets());
            textArea.applyCss();
            return textArea.getFont();
        });
    }

    @Test
    void savedFontReachesTextAreasAndInvalidFontIsRefused() throws Exception {
        TestEnv.home();
        // Any installed family will do, so the first one is taken.
        String family = TestEnv.onFX(() -> Font.getFamilies().get(0));
        // Saving 9 first makes the next dialog open with a known size.
        DialogDriver.run("textEditorMItem", "sizeField", "9");
        DialogDriver driver = DialogDriver.run("textEditorMItem",
                "familyField", family, "sizeField", "21");
        assertEquals("9", driver.shown.get("sizeField"));
        assertEquals(21.0, fontOfTextArea().getSize());
        assertEquals(family, fontOfTextArea().getFamily());

        for (String[] invalid : new String[][] { { "familyField", "No Such Font" }, { "sizeField", "100" } }) {
            assertNotNull(DialogDriver.run("textEditorMItem", invalid).message);
        }
        assertEquals(21.0, fontOfTextArea().getSize());

        DialogDriver.run("textEditorMItem", "familyField", "", "sizeField", "");
        assertNull(NLFXTextEditorSettingDialog.getStyleSheet());
    }
}
