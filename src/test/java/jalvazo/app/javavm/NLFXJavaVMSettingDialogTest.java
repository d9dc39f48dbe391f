/*
 * Drives the Java VM setting dialog through DialogDriver and checks the options file it writes
 * under the system path. An accepted heap option is saved and then read by a real java launch as
 * its argument file. Malformed options bring a message and keep the saved text, and a blank entry
 * removes the file.
 */
package jalvazo.app.javavm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import jalvazo.TestEnv;
import jalvazo.app.setting.DialogDriver;
import jalvazo.com.env.Environments;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class NLFXJavaVMSettingDialogTest {

    @Test
    void savesOptionsFileForNextStartAndRefusesOptionsJavaRejects() throws Exception {
        TestEnv.home();
        File file = new File(Environments.getSystemPath(), "jvm.options");
        // Deleting first means no options are saved, so the field must open empty.
        file.delete();
        DialogDriver driver = DialogDriver.run("javavmMItem", "optionsField", "-Xmx300m");
        assertEquals("", driver.shown.get("optionsField"));
        assertNull(driver.message);
        // the start passes the file as java's argument file
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "@" + file,
                "-XX:+PrintFlagsFinal", "-version").start();
        // -Xmx300m is 300 × 1024 × 1024 = 314572800 bytes, the MaxHeapSize that PrintFlagsFinal
        // must report.
        assertEquals(true, new String(process.getInputStream().readAllBytes()).matches(
                "(?s).*MaxHeapSize\\s*=\\s*314572800\\s.*"));

        for (String invalid : new String[] { "Xmx4g", "-Xmx-1" }) {
            driver = DialogDriver.run("javavmMItem", "optionsField", invalid);
            // The field opens with the last accepted value, not the rejected entry of the run
            // before.
            assertEquals("-Xmx300m", driver.shown.get("optionsField"));
            assertNotNull(driver.message);
        }
        assertEquals("-Xmx300m", Files.readString(file.toPath()).trim());

        DialogDriver.run("javavmMItem", "optionsField", " ");
        assertFalse(file.exists());
    }
}
