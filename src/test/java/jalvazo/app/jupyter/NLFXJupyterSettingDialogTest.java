/*
 * Drives the Jupyter setting dialog for its Jupyter and Matlantis URL fields, and reads the stored
 * URL of each mode back through getURL. Clearing both fields first makes each mode fall back to
 * its default, which the next run shows. Entries that are not http URLs bring a message and keep
 * the default, and an empty entry restores it.
 */
package jalvazo.app.jupyter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import jalvazo.TestEnv;
import jalvazo.app.setting.DialogDriver;
import jalvazo.com.jupyter.JupyterMode;

import org.junit.jupiter.api.Test;

class NLFXJupyterSettingDialogTest {

    @Test
    void savesURLOfEachModeAndRefusesNonHttpURL() throws Exception {
        TestEnv.home();
        DialogDriver.run("jupyterMItem", "jupyterField", "", "matlantisField", "");
        DialogDriver driver = DialogDriver.run("jupyterMItem",
                "jupyterField", "http://127.0.0.1:8890/lab?token=abc");
        // The field opens with the default because the previous run left it empty.
        assertEquals("http://localhost:8888/lab", driver.shown.get("jupyterField"));
        assertEquals("http://127.0.0.1:8890/lab?token=abc", NLFXJupyterSettingDialog.getURL(JupyterMode.JUPYTER));

        // Refused in turn: no scheme, a non-http scheme, and a scheme with no host.
        for (String invalid : new String[] { "localhost:8888", "ftp://host/", "http://" }) {
            driver = DialogDriver.run("jupyterMItem", "matlantisField", invalid);
            assertNotNull(driver.message, invalid);
        }
        assertEquals("https://matlantis.com/", NLFXJupyterSettingDialog.getURL(JupyterMode.MATLANTIS));

        DialogDriver.run("jupyterMItem", "jupyterField", "");
        assertEquals("http://localhost:8888/lab", NLFXJupyterSettingDialog.getURL(JupyterMode.JUPYTER));
    }
}
