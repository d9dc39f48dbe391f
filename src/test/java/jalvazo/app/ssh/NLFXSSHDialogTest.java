/*
 * Walks the network SSH dialog through a server's life against the local test SSH daemon. The
 * steps are: rejecting a blank name, adding a server, filling in its connection fields, testing
 * the connection, adding a GPU queue and removing the server. Widgets are found by fx:id and
 * changed on the FX thread through TestEnv.onFX. The saved SSHData is checked from the test thread
 * between these steps. The SSHData reference taken early is still read after the removal, to check
 * the queue edits.
 */
package jalvazo.app.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.com.ssh.TestSSHD;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;

import org.junit.jupiter.api.Test;

public class NLFXSSHDialogTest {

    /**
     * Looks up a node by fx:id in the dialog pane and casts it to whatever type the caller asks
     * for. A wrong type fails only where the node is used, and a missing id gives null.
     */
    private static <T> T find(NLFXSSHDialog dialog, String id) {
        @SuppressWarnings("unchecked")
        T node = (T) dialog.getDialogPane().lookup("#" + id);
        return node;
    }

    private static void type(NLFXSSHDialog dialog, String id, String text) {
        NLFXSSHDialogTest.<TextInputControl> find(dialog, id).setText(text);
    }

    @Test
    public void networkSSHDialogAddsTestsEditsAndRemovesAServer() throws Exception {
        TestSSHD sshd = TestSSHD.getInstance();
        String work = sshd.newFolder().getPath();
        TestEnv.startFX();
        NLFXSSHDialog dialog = TestEnv.onFX(() -> {
            NLFXSSHDialog dialog0 = new NLFXSSHDialog(new NLFXMainController());
            dialog0.show();
            return dialog0;
        });

        String host = "127.0.0.1";
        TestEnv.onFX(() -> {
            ComboBox<String> combo = find(dialog, "configCombo");
            int numServers = combo.getItems().size();
            // A whitespace-only name must be rejected: the combo takes the error style and no
            // server is added.
            combo.getEditor().setText("  ");
            NLFXSSHDialogTest.<Button> find(dialog, "addButton").fire();
            assertEquals(SSHTab.ERROR_STYLE, combo.getStyle());
            assertEquals(numServers, combo.getItems().size());

            combo.getEditor().setText(host);
            NLFXSSHDialogTest.<Button> find(dialog, "addButton").fire();
            type(dialog, "hostField", "");
            type(dialog, "portField", String.valueOf(sshd.getPort()));
            type(dialog, "userField", sshd.getUser());
            type(dialog, "keyField", sshd.getKeyPath());
            type(dialog, "workField", work);
            type(dialog, "procField", "4");
            NLFXSSHDialogTest.<Button> find(dialog, "testButton").fire();
        });

        SSHData data = SSHServerFactory.getInstance().getServer(host).getData();
        assertEquals(host, data.getHost());
        assertEquals(sshd.getPort(), data.getPort());
        assertEquals(work, data.getWorkDir());
        assertEquals("4", data.numProcsOfMPI(SSHData.DEFAULT_QUEUE));
        // With procField set to 4, the MPI script puts mpirun -np 4 before the program and
        // redirects stdout and stderr.
        assertEquals("mpirun -np 4 pw.x 1> log 2> err\n", data.getJobScriptMPI(SSHData.DEFAULT_QUEUE, "pw.x", "log", "err"));

        Label label = find(dialog, "testLabel");
        // The connection test finishes asynchronously, so this polls the label up to 100 times at
        // 100 ms, about ten seconds in all.
        for (int i = 0; i < 100 && !"connected".equals(TestEnv.onFX(() -> label.getText())); i++) {
            Thread.sleep(100);
        }
        assertEquals("connected", TestEnv.onFX(() -> label.getText()));

        TestEnv.onFX(() -> {
            ComboBox<String> queueCombo = find(dialog, "queueCombo");
            queueCombo.getEditor().setText("long");
            NLFXSSHDialogTest.<Button> find(dialog, "addQueueButton").fire();
            // Typed after the queue is added, so the GPU list applies to "long" and not to the
            // default queue, as the asserts below expect.
            type(dialog, "gpuField", "0, 1");
            NLFXSSHDialogTest.<Button> find(dialog, "removeButton").fire();
            dialog.close();
        });
        assertNotNull(data.getQueue("long"));
        assertTrue(data.isUsingGPU("long"));
        assertFalse(data.isUsingGPU(SSHData.DEFAULT_QUEUE));
        assertNull(SSHServerFactory.getInstance().getServer(host));
    }
}
