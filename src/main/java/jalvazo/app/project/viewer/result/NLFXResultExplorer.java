/*
 * Builds and keeps current a pane of result buttons for one subproject. A daemon thread from
 * start() repeatedly calls load(), which reads the logs (from the server while the parent
 * project's SSH job is calculating, otherwise once) and then runs the subclass's updateButtons.
 * Each updateButton call records a key and a wrapper, or null, into a map that exists only during
 * that load. The collected entries go to showButtons on the FX thread, which adds, removes or
 * refreshes buttons and orders them by the index first given to each key. load(), start(), stop()
 * and the loop check all lock the instance, so reload() from another thread waits for a refresh
 * load in progress.
 */
package jalvazo.app.project.viewer.result;

import jalvazo.app.NLFXMain;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.project.Project;
import jalvazo.project.SubProject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.layout.FlowPane;

// the panel of result buttons (logs, graphs, images, movies, exports) over the atoms viewer; while shown, it reads the
// logs of a job on an SSH server (and closes the job when it is done) and refreshes its buttons every few seconds
public abstract class NLFXResultExplorer<P extends SubProject> {

    /**
     * Milliseconds the refresh thread sleeps between the end of one load and the start of the
     * next.
     */
    private static final long REFRESH_INTERVAL = 3000L;

    /**
     * Name of the marker file that isSSHJobNormallyDone looks for in the project directory on the
     * job's server.
     */
    private static final String NORMALLY_DONE = ".normallyDone";

    private NLFXProjectController projectController;

    private P project;

    private FlowPane buttonPane;

    /**
     * Buttons now in the pane, by key; read and changed only in showButtons, which runs on the FX
     * thread.
     */
    private Map<String, NLFXResultButton<?, ?>> buttons;

    /**
     * First index given to each key, kept across loads so a button keeps its place; it is written
     * by load on a worker thread and read by showButtons on the FX thread, hence the
     * ConcurrentHashMap.
     */
    private Map<String, Integer> buttonIndexes;

    // the buttons found by the refresh going on (key -> wrapper, null to remove)
    private Map<String, NLFXResultButtonWrapper<?>> wrappers;

    /**
     * Position given to the next key that has no index yet; reset to 0 at each load.
     */
    private int buttonIndex;

    /**
     * Whether the logs count as read; while the job calculates it mirrors isCalculating, so the
     * final logs are read once more after the job ends.
     */
    private boolean logLoaded;

    /**
     * The thread now refreshing, or null; a thread that is no longer this one leaves its loop at
     * the next check.
     */
    private Thread refreshThread;

    protected NLFXResultExplorer(NLFXProjectController projectController, P project) {
        if (projectController == null) {
            throw new IllegalArgumentException("projectController is null.");
        }

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.projectController = projectController;
        this.project = project;
        this.buttons = new HashMap<>();
        this.buttonIndexes = new ConcurrentHashMap<>();
        this.wrappers = null;
        this.buttonIndex = 0;
        this.logLoaded = false;
        this.refreshThread = null;

        // Gaps of 8 between buttons; with pickOnBounds off, clicks on the empty parts of the pane
        // reach the nodes beneath it.
        this.buttonPane = new FlowPane(8.0, 8.0);
        this.buttonPane.setPadding(new Insets(10.0));
        this.buttonPane.setPickOnBounds(false);
    }

    public Node getNode() {
        return this.buttonPane;
    }

    protected P getProject() {
        return this.project;
    }

    // reads the logs when not running (at the first time), or from the server while its job calculates
    protected abstract void loadLogOnNotRunning(TrackedFile directory, SSHServer sshServer);

    protected abstract void loadLogOnSSHServer(TrackedFile directory, SSHJob<?> sshJob);

    // calls updateButton for each button the calculation may have
    protected abstract void updateButtons(NLFXProjectController projectController, P project);

    // the button of the key is shown in the place of the index (buttons shown in the order they are updated)
    protected final void updateButton(String key, Supplier<NLFXResultButtonWrapper<?>> supplier) {
        // wrappers is null outside load, so calls made anywhere but inside updateButtons are
        // dropped.
        if (key == null || supplier == null || this.wrappers == null) {
            return;
        }

        NLFXResultButtonWrapper<?> wrapper = null;
        // A supplier that throws counts as null, which removes any button already shown for the
        // key.
        try {
            wrapper = supplier.get();
        } catch (Exception e) {
            e.printStackTrace();
            wrapper = null;
        }

        this.wrappers.put(key, wrapper);
        // Only the first index of a key is kept, and the position advances even for a null
        // wrapper. For example, keys A, B, C get 0, 1, 2; if B is later null, C still sorts at 2.
        if (!this.buttonIndexes.containsKey(key)) {
            this.buttonIndexes.put(key, this.buttonIndex);
        }
        this.buttonIndex++;
    }

    /**
     * The next updateButton gets this position and later ones count up from it; keys that already
     * have an index keep it.
     */
    protected final void setButtonIndex(int buttonIndex) {
        this.buttonIndex = buttonIndex;
    }

    /**
     * True only if the marker file exists as a file on the job's server; with no job or directory
     * it is false.
     */
    protected boolean isSSHJobNormallyDone(SSHJob<?> sshJob, TrackedFile directory) {
        if (sshJob == null || directory == null) {
            return false;
        }

        TrackedFile file = new TrackedFile(directory, NORMALLY_DONE);
        Filoide filoide = FiloideFactory.getInstance().getFiloide(file, sshJob.getServer());
        return filoide != null && filoide.isFile();
    }

    protected void showSSHJobErrorDialog(SSHJob<?> sshJob, TrackedFile directory) {
        // Values are read on the calling thread and the dialog is built on the FX thread; a
        // missing piece appears as "null" in the text.
        String server = sshJob == null || sshJob.getServer() == null ? null : sshJob.getServer().getName();
        String jobId = sshJob == null ? null : sshJob.getId();
        String path = directory == null ? null : directory.getPath();

        Platform.runLater(() -> {
            Alert alert = new Alert(AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("The calculation on the server has NOT been done normally.");
            alert.setContentText("Server: " + server + System.lineSeparator() + "Job-ID: " + jobId + System.lineSeparator()
                    + "Project: " + path);
            alert.show();
        });
    }

    // the logs read again (at once if not running), then the buttons on the FX thread; call it out of the FX thread
    public void reload() {
        // Clearing the flag makes the next load read the logs again through loadLogOnNotRunning
        // unless the job is calculating; the load then waits for any refresh load holding the
        // lock.
        synchronized (this) {
            this.logLoaded = false;
        }
        List<Map.Entry<String, NLFXResultButtonWrapper<?>>> found = this.load();
        Platform.runLater(() -> this.showButtons(found));
    }

    // refreshes until stop() is called
    public synchronized void start() {
        // A second start while a thread is refreshing does nothing.
        if (this.refreshThread != null) {
            return;
        }

        Thread thread = new Thread(() -> {
            // stop() clears refreshThread and interrupts the thread, so a load in progress
            // finishes and the sleep then throws, ending the loop.
            while (this.isRefreshing(Thread.currentThread())) {
                List<Map.Entry<String, NLFXResultButtonWrapper<?>>> found = this.load();
                Platform.runLater(() -> this.showButtons(found));
                try {
                    Thread.sleep(REFRESH_INTERVAL);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // Daemon, so a refresh thread never keeps the JVM alive by itself.
        thread.setDaemon(true);
        this.refreshThread = thread;
        thread.start();
    }

    public synchronized void stop() {
        if (this.refreshThread != null) {
            this.refreshThread.interrupt();
        }
        this.refreshThread = null;
    }

    /**
     * Compares identity, so after stop() and then start() the old thread exits while the new one
     * runs.
     */
    private synchronized boolean isRefreshing(Thread thread) {
        return this.refreshThread == thread;
    }

    private synchronized List<Map.Entry<String, NLFXResultButtonWrapper<?>>> load() {
        TrackedFile directory = new TrackedFile(this.project.getDirectory());
        // The directory carries its remote path too, so subclasses can read it locally or on the
        // server.
        directory.setPathForRemote(this.project.getDirectoryPathForRemote());

        Project rootProject = this.project.getParent();
        SSHJob<?> sshJob = rootProject == null ? null : rootProject.getSSHJob();
        if (sshJob != null && sshJob.isCalculating()) {
            this.loadLogOnSSHServer(directory, sshJob);
            // Checked again after reading: if the job ended meanwhile, the flag stays false and
            // the next load reads the final logs through loadLogOnNotRunning.
            this.logLoaded = sshJob.isCalculating();

        } else if (!this.logLoaded) {
            this.loadLogOnNotRunning(directory, NLFXResultButton.createSSHServer(this.project));
            this.logLoaded = true;
        }

        // Insertion order gives entries in update order; a key updated twice keeps its first
        // position and takes the last wrapper.
        this.wrappers = new LinkedHashMap<>();
        this.buttonIndex = 0;
        try {
            this.updateButtons(this.projectController, this.project);
            // Copied before the finally clears the field, so the returned list outlives the map.
            return new ArrayList<>(this.wrappers.entrySet());
        } finally {
            this.wrappers = null;
        }
    }

    /**
     * Buttons whose keys are absent from found are left untouched.
     */
    private void showButtons(List<Map.Entry<String, NLFXResultButtonWrapper<?>>> found) {
        for (Map.Entry<String, NLFXResultButtonWrapper<?>> entry : found) {
            String key = entry.getKey();
            NLFXResultButton<?, ?> button = this.buttons.get(key);
            if (entry.getValue() == null) {
                if (button != null) {
                    this.buttons.remove(key);
                    this.buttonPane.getChildren().remove(button);
                }
            } else if (button == null) {
                // If createButton returns null, nothing is added and the next refresh tries again.
                button = entry.getValue().createButton();
                if (button != null) {
                    // The index is stored in the node's properties, keyed by this class, for the
                    // sort below.
                    button.getProperties().put(NLFXResultExplorer.class, this.buttonIndexes.get(key));
                    this.buttons.put(key, button);
                    this.buttonPane.getChildren().add(button);
                }
            } else {
                // An existing button only refreshes its icon; the new wrapper is not used.
                button.updateIcon();
            }
        }

        // sorted apart: sorting the children in place adds one twice for a moment, which a Parent refuses
        List<Node> sorted = new ArrayList<>(this.buttonPane.getChildren());
        sorted.sort(Comparator.comparingInt(node -> {
            Object index = node.getProperties().get(NLFXResultExplorer.class);
            // Nodes without an index go last; List.sort is stable, so equal indexes keep their
            // current order.
            return index instanceof Integer ? (Integer) index : Integer.MAX_VALUE;
        }));
        this.buttonPane.getChildren().setAll(sorted);
    }
}
