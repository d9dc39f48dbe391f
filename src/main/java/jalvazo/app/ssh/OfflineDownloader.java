/*
 * Runs a background loop that wakes every ten seconds. Each time, it checks whether the project
 * open in the result explorer lives on a remote server marked always-offline. Once that server's
 * configured download interval has passed, it walks the sub-project's remote directory and fetches
 * each file through Filoide. Each cycle first reads project state on the FX thread, filling
 * localDirectory, remoteServer and omittedFiloides, then recurses through the directory on the
 * loop thread, skipping the listed working data. Elapsed minutes per server build up in
 * sleepingMinutesMap and are cleared after each attempt. The lazily created single instance polls
 * only after start and stops when Life reports death.
 */
package jalvazo.app.ssh;

import jalvazo.app.NLFXMainController;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.manyqe.download.Endownloadabled;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.filoide.PhantomSSHFiloide;
import jalvazo.com.fx.FXThread;
import jalvazo.com.life.Life;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.Project;
import jalvazo.project.SubProject;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.slhmc.HMCProject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OfflineDownloader {

    /**
     * Poll period in milliseconds; each wake-up also adds this period, in minutes, to every
     * tracked server's counter.
     */
    private static final long SLEEPING_TIME = 10000;

    /**
     * 10000 ms / 60000 gives about 0.1667 minutes added per wake-up.
     */
    private static final double SLEEPING_MINUTES = ((double) SLEEPING_TIME) / 60000;

    /**
     * Tolerance when comparing accumulated minutes with the configured interval, so drift from
     * repeatedly adding SLEEPING_MINUTES does not delay a due download by a whole extra cycle.
     */
    private static final double ERROR_MINUTES = 1.0e-4;

    /**
     * Number of forced relisting attempts when a directory listing returns null.
     */
    private static final int LIST_FILES_NUM_TRY = 3;

    /**
     * Pause in milliseconds between relisting attempts; no pause follows the last attempt.
     */
    private static final long LIST_FILES_SLEEP = 1000;

    private static OfflineDownloader instance = null;

    /**
     * Not synchronized; the controller argument only matters on the first call, later calls return
     * the existing instance unchanged.
     */
    public static OfflineDownloader getInstance(NLFXMainController controller) {
        if (instance == null) {
            instance = new OfflineDownloader(controller);
        }

        return instance;
    }

    /**
     * True between start and stop; guarded by this object's monitor, and clearing it makes the
     * loop and any running recursion return.
     */
    private boolean alive;

    /**
     * True for the duration of a download pass; read through isDownloading.
     */
    private boolean downloading;

    /**
     * While true the loop keeps counting elapsed time but skips every download check.
     */
    private boolean suspending;

    private NLFXMainController controller;

    /**
     * Minutes since the last attempt per server. A server gets an entry only through
     * getSleepingMinutes or clearSleepingMinutes, and only servers with an entry are advanced each
     * cycle.
     */
    private Map<SSHServer, Double> sleepingMinutesMap;

    /**
     * Written inside the FX-thread task each cycle and then read by the loop thread for the checks
     * and the download.
     */
    private File localDirectory;

    /**
     * Server resolved for the current project; FiloideFactory pairs it with local paths to reach
     * remote files.
     */
    private SSHServer remoteServer;

    // files and directories skipped while downloading (working data of the sub-projects)
    private List<Filoide> omittedFiloides;

    private OfflineDownloader(NLFXMainController controller) {
        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        this.alive = false;
        this.downloading = false;
        this.suspending = false;
        this.controller = controller;
        this.sleepingMinutesMap = new HashMap<>();
        this.localDirectory = null;
        this.remoteServer = null;
        this.omittedFiloides = new ArrayList<>();

        // Ties the loop's lifetime to the application's, so the polling thread exits on shutdown.
        Life.getInstance().addOnDead(() -> {
            this.stop();
        });
    }

    /**
     * notifyAll wakes the loop out of its timed wait, so it sees alive is false at once instead of
     * after up to ten seconds.
     */
    public synchronized void stop() {
        this.alive = false;
        this.notifyAll();
    }

    /**
     * The check and set happen under the lock so concurrent calls start at most one loop thread; a
     * second start after stop starts a new one.
     */
    public void start() {
        synchronized (this) {
            if (this.alive) {
                return;
            }

            this.alive = true;
        }

        Thread thread = new Thread(() -> {
            this.goDownloadThread();
        });
        thread.start();
    }

    public synchronized boolean isDownloading() {
        return this.downloading;
    }

    /**
     * Publishes the flag under the lock, then blocks until the FX thread has reloaded the result
     * view. The view therefore refreshes before the pass begins and after it ends.
     */
    private void setDownloading(boolean downloading) {
        synchronized (this) {
            this.downloading = downloading;
        }

        FXThread<Object> fxThread = new FXThread<>(() -> {
            NLFXProjectController projectController = this.controller.getProjectController();
            if (projectController != null && projectController.getAppMode() == AppMode.RESULT_EXPLORER) {
                projectController.reloadResult();
            }
            return null;
        });
        fxThread.runAndWait();
    }

    public synchronized void suspendDownloading(boolean suspending) {
        this.suspending = suspending;
    }

    /**
     * Zeroes the server's counter, so its next download waits the full configured interval again.
     */
    public void resetDownloadingTime(SSHServer sshServer) {
        this.clearSleepingMinutes(sshServer);
    }

    /**
     * Returns 0 for null or unseen servers. Registering an unseen server with 0 here is what makes
     * updateSleepingMinutesAsync start counting for it.
     */
    private synchronized double getSleepingMinutes(SSHServer sshServer) {
        if (sshServer == null) {
            return 0.0;
        }

        double sleepingMinutes = 0.0;
        if (this.sleepingMinutesMap.containsKey(sshServer)) {
            sleepingMinutes = this.sleepingMinutesMap.get(sshServer).doubleValue();
        } else {
            this.sleepingMinutesMap.put(sshServer, 0.0);
        }

        return sleepingMinutes;
    }

    private synchronized void clearSleepingMinutes(SSHServer sshServer) {
        if (sshServer != null) {
            this.sleepingMinutesMap.put(sshServer, 0.0);
        }
    }

    /**
     * Called only from inside the loop's synchronized block, which is why it takes no lock itself.
     * Replacing values of existing keys while iterating keySet leaves the map's structure
     * unchanged. Example: after six wake-ups a server's counter reaches about 1.0 minute.
     */
    private void updateSleepingMinutesAsync() {
        Set<SSHServer> sshServers = null;
        if (!this.sleepingMinutesMap.isEmpty()) {
            sshServers = this.sleepingMinutesMap.keySet();
        }

        if (sshServers == null || sshServers.isEmpty()) {
            return;
        }

        for (SSHServer sshServer : sshServers) {
            if (sshServer == null) {
                continue;
            }

            double sleepingMinutes = this.sleepingMinutesMap.get(sshServer).doubleValue();
            this.sleepingMinutesMap.put(sshServer, sleepingMinutes + SLEEPING_MINUTES);
        }
    }

    private void goDownloadThread() {
        while (true) {
            synchronized (this) {
                if (!this.alive) {
                    return;
                }

                try {
                    // wait releases the monitor, letting stop acquire it and notify; an interrupt
                    // only logs and falls through to the alive check.
                    this.wait(SLEEPING_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!this.alive) {
                    return;
                }

                // Time accrues every cycle, even while suspended or when no project qualifies.
                this.updateSleepingMinutesAsync();

                if (this.suspending) {
                    continue;
                }
            }

            // Cleared each cycle so a target from an earlier cycle cannot survive when gathering
            // returns early.
            this.localDirectory = null;
            this.remoteServer = null;
            this.omittedFiloides.clear();

            // Controller and project state are read on the FX thread; the Boolean result says
            // whether this cycle has a complete download target.
            FXThread<Boolean> fxThread = new FXThread<>(() -> {
                NLFXProjectController projectController = this.controller.getProjectController();
                if (projectController != null && projectController.getAppMode() == AppMode.RESULT_EXPLORER) {
                    Project project = projectController.getProject();
                    if (project == null || !project.canGoOnline()) {
                        return false;
                    }
                    if (!Endownloadabled.isDownloadable(project)) {
                        return false;
                    }

                    SubProject subProject = project.getSubProject();
                    if (subProject == null) {
                        return false;
                    }

                    this.localDirectory = subProject.getDirectory();
                    if (this.localDirectory == null) {
                        return false;
                    }

                    // The local directory is wrapped with its remote path so Filoides built from
                    // it and its children can be mapped onto the server.
                    TrackedFile localDirectoryTracked = new TrackedFile(this.localDirectory);
                    localDirectoryTracked.setPathForRemote(subProject.getDirectoryPathForRemote());
                    this.localDirectory = localDirectoryTracked;

                    this.remoteServer = project.getRemoteSSHServer();
                    if (this.remoteServer == null) {
                        return false;
                    }

                    // Each sub-project type names its own working data to skip. Directory names
                    // are trimmed and their .zip sibling is skipped too, while the NNP train and
                    // test file names are used untrimmed.
                    if (subProject instanceof LMProject) {
                        String tempName = ((LMProject) subProject).getTemporaryDirectoryName();
                        tempName = tempName == null ? null : tempName.trim();
                        if (tempName != null && !tempName.isEmpty()) {
                            TrackedFile tempDir = new TrackedFile(this.localDirectory, tempName);
                            TrackedFile tempZip = new TrackedFile(this.localDirectory, (tempName + ".zip"));
                            this.omittedFiloides.add(FiloideFactory.getInstance().getFiloide(tempDir, this.remoteServer));
                            this.omittedFiloides.add(FiloideFactory.getInstance().getFiloide(tempZip, this.remoteServer));
                        }

                    } else if (subProject instanceof MQEProject) {
                        String workName = ((MQEProject) subProject).getWorkDirectoryName();
                        workName = workName == null ? null : workName.trim();
                        if (workName != null && !workName.isEmpty()) {
                            TrackedFile workDir = new TrackedFile(this.localDirectory, workName);
                            TrackedFile workZip = new TrackedFile(this.localDirectory, (workName + ".zip"));
                            this.omittedFiloides.add(FiloideFactory.getInstance().getFiloide(workDir, this.remoteServer));
                            this.omittedFiloides.add(FiloideFactory.getInstance().getFiloide(workZip, this.remoteServer));
                        }

                    } else if (subProject instanceof NNPProject) {
                        String trainName = ((NNPProject) subProject).getTrainFileName();
                        String testName = ((NNPProject) subProject).getTestFileName();
                        if (trainName != null && !trainName.isEmpty()) {
                            TrackedFile trainFile = new TrackedFile(this.localDirectory, trainName);
                            this.omittedFiloides.add(FiloideFactory.getInstance().getFiloide(trainFile, this.remoteServer));
                        }
                        if (testName != null && !testName.isEmpty()) {
                            TrackedFile testFile = new TrackedFile(this.localDirectory, testName);
                            this.omittedFiloides.add(FiloideFactory.getInstance().getFiloide(testFile, this.remoteServer));
                        }

                    } else if (subProject instanceof NNMProject) {
                        String dftName = ((NNMProject) subProject).getDftDirectoryName();
                        dftName = dftName == null ? null : dftName.trim();
                        if (dftName != null && !dftName.isEmpty()) {
                            TrackedFile dftDir = new TrackedFile(this.localDirectory, dftName);
                            TrackedFile dftZip = new TrackedFile(this.localDirectory, (dftName + ".zip"));
                            this.omittedFiloides.add(FiloideFactory.getInstance().getFiloide(dftDir, this.remoteServer));
                            this.omittedFiloides.add(FiloideFactory.getInstance().getFiloide(dftZip, this.remoteServer));
                        }

                        String movieName = ((NNMProject) subProject).getMovieDirectoryName();
                        movieName = movieName == null ? null : movieName.trim();
                        if (movieName != null && !movieName.isEmpty()) {
                            TrackedFile movieDir = new TrackedFile(this.localDirectory, movieName);
                            TrackedFile movieZip = new TrackedFile(this.localDirectory, (movieName + ".zip"));
                            this.omittedFiloides.add(FiloideFactory.getInstance().getFiloide(movieDir, this.remoteServer));
                            this.omittedFiloides.add(FiloideFactory.getInstance().getFiloide(movieZip, this.remoteServer));
                        }

                    } else if (subProject instanceof HMCProject) {
                        String datName = ((HMCProject) subProject).getDatDirectoryName();
                        datName = datName == null ? null : datName.trim();
                        if (datName != null && !datName.isEmpty()) {
                            TrackedFile datDir = new TrackedFile(this.localDirectory, datName);
                            TrackedFile datZip = new TrackedFile(this.localDirectory, (datName + ".zip"));
                            this.omittedFiloides.add(FiloideFactory.getInstance().getFiloide(datDir, this.remoteServer));
                            this.omittedFiloides.add(FiloideFactory.getInstance().getFiloide(datZip, this.remoteServer));
                        }
                    }

                    return true;

                } else {
                    return false;
                }
            });

            // False means no eligible project this cycle; the loop goes back to waiting.
            if (!fxThread.getResult().booleanValue()) {
                continue;
            }

            try {
                // An exception while checking the directory is logged and treated like a missing
                // directory.
                if (this.localDirectory == null || !this.localDirectory.isDirectory()) {
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            // Only servers configured as always-offline are downloaded from here.
            if (this.remoteServer == null || !this.remoteServer.getData().isAlwaysOffline()) {
                continue;
            }

            double downloadMinutes = this.remoteServer.getData().getDownloadMinutes();
            // An interval of 2e-4 minutes or less counts as disabled.
            if (downloadMinutes <= 2.0 * ERROR_MINUTES) {
                continue;
            }

            double sleepingMinutes = this.getSleepingMinutes(this.remoteServer);
            // Example: interval 1.0 minute; after five wake-ups the counter is about 0.8333 and
            // 1.0 > 0.8334 skips. After six it is about 1.0 and 1.0 ≤ 1.0001 downloads.
            if (downloadMinutes > sleepingMinutes + ERROR_MINUTES) {
                continue;
            }

            this.setDownloading(true);

            System.out.println("[OfflineDL]  -------- START --------");

            boolean downloaded = this.downloadFile(this.localDirectory);

            if (downloaded) {
                System.out.println("[OfflineDL]  -------- END --------");
            } else {
                System.out.println("[OfflineDL]  -------- ERROR --------");
            }

            // Cleared whether the pass succeeded or failed, so a failed pass also waits a full
            // interval before retrying.
            this.clearSleepingMinutes(this.remoteServer);

            this.setDownloading(false);
        }
    }

    /**
     * Resolves the file to a Filoide on the current remoteServer; a null file or null Filoide
     * counts as failure.
     */
    private boolean downloadFile(File file) {
        Filoide filoide = file == null ? null : FiloideFactory.getInstance().getFiloide(file, this.remoteServer);
        return filoide == null ? false : this.downloadFile(filoide);
    }

    /**
     * Depth-first walk. Returns false as soon as stop is seen or any child fails, which abandons
     * the remaining siblings.
     */
    private boolean downloadFile(Filoide filoide) {
        synchronized (this) {
            if (!this.alive) {
                return false;
            }
        }

        if (filoide == null) {
            return false;
        }

        // Phantom Filoides are reported as success without any transfer.
        if (filoide instanceof PhantomSSHFiloide) {
            return true;
        }

        // Skipped entries match through Filoide equality and count as success, so their contents
        // are never walked.
        if (this.omittedFiloides.contains(filoide)) {
            return true;
        }

        System.out.println("[OfflineDL] download: " + filoide.getPath());

        if (filoide.isDirectory()) {
            Filoide[] subFiloides = filoide.listFiloides();

            // A null listing means the listing failed; an empty array means an empty directory,
            // which needs no retry.
            if (subFiloides == null) {
                for (int i = 0; i < LIST_FILES_NUM_TRY; i++) {
                    subFiloides = filoide.listFiloidesStrongly();
                    System.out.println("[OfflineDL] ls again: " + filoide.getName() + " -> "
                            + (subFiloides == null ? 0 : subFiloides.length));

                    if (subFiloides != null) {
                        break;
                    }

                    if (i < LIST_FILES_NUM_TRY - 1) {
                        try {
                            Thread.sleep(LIST_FILES_SLEEP);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (subFiloides != null && subFiloides.length > 0) {
                for (Filoide subFiloide : subFiloides) {
                    boolean downloaded = this.downloadFile(subFiloide);
                    if (!downloaded) {
                        return false;
                    }
                }

                return true;
            }

            // An empty directory succeeds; a listing still null after all retries fails the whole
            // pass.
            return subFiloides != null;
        } else {
            // getFile is called only for its effect of obtaining the file; its return value is
            // discarded.
            filoide.getFile();
        }

        return true;
    }
}
