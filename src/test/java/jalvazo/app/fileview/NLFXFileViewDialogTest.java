/*
 * shown writes text to a temporary .json file under the test home, opens NLFXFileViewDialog on it
 * on the FX thread, sets JSON formatting on or off and returns the text area's content. The test
 * expects pretty printing only when formatting is on and the text parses; otherwise the text comes
 * back unchanged.
 */
package jalvazo.app.fileview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jalvazo.TestEnv;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;

class NLFXFileViewDialogTest {

    private static String shown(String text, boolean formattingJson) throws Exception {
        File file = File.createTempFile("view", ".json", TestEnv.home());
        Files.writeString(file.toPath(), text);
        return TestEnv.onFX(() -> {
            NLFXFileViewDialog dialog = new NLFXFileViewDialog(file);
            dialog.setFormattingJson(formattingJson);
            return ((TextArea) dialog.getDialogPane().getContent()).getText();
        });
    }

    @Test
    void formatsOnlyJsonAndOnlyWhenAsked() throws Exception {
        // {"a":[1]} comes back on five lines, with each level indented by two spaces.
        assertEquals("{\n  \"a\": [\n    1\n  ]\n}", shown("{\"a\":[1]}", true));
        assertEquals("{\"a\":[1]}", shown("{\"a\":[1]}", false));
        // text that does not parse as JSON is left as written even with formatting on.
        assertEquals("{not json", shown("{not json", true));
    }
}
