/*
 * Base for tabs of the SSH dialog. Subclasses build and refresh controls through setupTab and
 * updateTab, and supply updateStatusOfTabKernel, which updateStatusOfTab schedules on a buffered
 * FX thread created on first use. The accessors resolve the name chosen in the dialog's
 * configCombo, or the localhost name in dummy mode, and return null when no name is available.
 */
package jalvazo.app.ssh;

import jalvazo.com.fx.FXBufferedThread;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerEditor;
import jalvazo.com.ssh.SSHServerFactory;

public abstract class SSHTab {

    protected static final double GRAPHIC_SIZE = 20.0;

    protected static final String GRAPHIC_CLASS = "piclight-button";

    protected static final String ERROR_STYLE = "-fx-base: red";

    protected static final String WARNING_STYLE = "-fx-base: derive(yellow, -20.0%)";

    protected static final String TOGGLE_STYLE = "-fx-base: transparent";

    protected static final double TOGGLE_WIDTH = 275.0;

    protected static final double TOGGLE_HEIGHT = 24.0;

    /**
     * Delay in milliseconds given to the buffered status thread.
     */
    private static final long STATUS_SLEEP_TIME = 200;

    protected NLFXSSHDialog dialog;

    /**
     * When true, every accessor targets SSHServerFactory.LOCALHOST regardless of the combo
     * selection.
     */
    protected boolean dummyMode;

    private FXBufferedThread statusThread;

    protected SSHTab(NLFXSSHDialog dialog, boolean dummyMode) {
        if (dialog == null) {
            throw new IllegalArgumentException("dialog is null.");
        }

        this.dialog = dialog;
        this.dummyMode = dummyMode;
        this.statusThread = null;
    }

    protected abstract void setupTab();

    protected abstract void updateTab();

    protected abstract void updateStatusOfTabKernel();

    /**
     * setFirstSleeping(false) is set once on creation, before the first runLater reaches the
     * thread.
     */
    protected final void updateStatusOfTab() {
        if (this.statusThread == null) {
            this.statusThread = new FXBufferedThread(STATUS_SLEEP_TIME, true);
            this.statusThread.setFirstSleeping(false);
        }

        this.statusThread.runLater(() -> {
            this.updateStatusOfTabKernel();
        });
    }

    /**
     * Goes through the factory's addServer with the selected name, so the combo value alone
     * decides which server is returned.
     */
    protected final SSHServer getSSHServer() {
        String name = null;

        if (this.dummyMode) {
            name = SSHServerFactory.LOCALHOST;

        } else if (this.dialog.configCombo != null) {
            name = this.dialog.configCombo.getValue();
        }

        if (name == null || name.isEmpty()) {
            return null;
        }

        return SSHServerFactory.getInstance().addServer(name);
    }

    /**
     * Builds a new editor on every call, unlike getSSHServer, which obtains its server from the
     * factory.
     */
    protected final SSHServerEditor getSSHServerEditor() {
        String name = null;

        if (this.dummyMode) {
            name = SSHServerFactory.LOCALHOST;

        } else if (this.dialog.configCombo != null) {
            name = this.dialog.configCombo.getValue();
        }

        if (name == null || name.isEmpty()) {
            return null;
        }

        return new SSHServerEditor(name);
    }

    /**
     * Null whenever no server name is available.
     */
    protected final SSHData getSSHData() {
        SSHServer sshServer = this.getSSHServer();

        return sshServer == null ? null : sshServer.getData();
    }
}
