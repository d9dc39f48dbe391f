/*
 * Submits a job unit's script to run detached on a server, then tracks it until its results are
 * copied back. post uploads the unit, starts the script under setsid in the background and keeps
 * the printed process id; the script's exit code is written to a marker file in the job folder.
 * getStatus polls the server at most once per STATUS_INTERVAL and treats the marker or a vanished
 * process as finished. It marks the job DONE only once the folder has been downloaded. After a
 * load, restore must set the transient server again.
 */
package jalvazo.com.ssh.job;

import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.com.ssh.transport.TransportableFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// a job on a server, posted from an SSHJobUnit: its script runs with sh in the background in the job's folder
// (the job id is its process id); when it ends, its folder is downloaded into the local folder of the script.
public class SSHJob<U extends SSHJobUnit> {

    /**
     * Written by the wrapper shell with the script's exit code; its presence means the job has
     * finished, and the download skips it.
     */
    private static final String EXIT_FILE = ".jalvazo.exit";

    /**
     * Milliseconds between two status queries, so callers polling faster than every 3 seconds get
     * the cached status.
     */
    private static final long STATUS_INTERVAL = 3000L;

    public static <U extends SSHJobUnit> SSHJob<U> post(SSHServer server, U unit) throws IOException {
        if (server == null) {
            throw new IllegalArgumentException("server is null.");
        }
        if (unit == null) {
            throw new IllegalArgumentException("unit is null.");
        }

        SSHJob<U> job = new SSHJob<>(server, unit);
        String dirPath = unit.upload(server);
        String script = unit.getSubmitFile().getName();
        // For script "job.sh" in folder d, this changes into d, removes any old marker and makes
        // the script executable. It then starts, in a new session, a shell that runs ./job.sh into
        // job.sh.out and writes the exit code to the marker. That shell is backgrounded with its
        // streams detached, and echo $! prints its process id as the only output.
        String command = "cd " + SSHServer.quote(dirPath) + " && rm -f " + EXIT_FILE + " && chmod +x "
                + SSHServer.quote(script) + " && { setsid sh -c "
                + SSHServer.quote("./" + SSHServer.quote(script) + " > " + SSHServer.quote(script + ".out")
                        + " 2>&1; echo $? > " + EXIT_FILE)
                + " > /dev/null 2>&1 < /dev/null & echo $!; }";
        String id = server.execute(command).trim();
        // Anything but digits, such as an error message, means the job did not start.
        if (!id.matches("[0-9]+")) {
            throw new IOException("the job is not submitted: " + id);
        }

        job.id = id;
        job.directoryPath = dirPath;
        server.addJob(job);
        return job;
    }

    /**
     * Transient, so it is not saved and restore must set it after a load; until then getStatus
     * returns the stored status.
     */
    private transient SSHServer server;

    /**
     * Time of the last query; 0 makes the first getStatus ask at once.
     */
    private transient long statusTime;

    private String id;

    private String directoryPath;

    private String localPath;

    private SSHJobStatus status;

    private boolean calculating;

    private Map<String, String> properties;

    private SSHJob(SSHServer server, U unit) {
        this.server = server;
        this.statusTime = 0L;
        this.id = null;
        this.directoryPath = null;
        // A job stays RUNNING until a status query finds it finished and downloadResults succeeds.
        this.status = SSHJobStatus.RUNNING;
        this.calculating = true;
        this.properties = new HashMap<>();
        this.properties.put("queue", unit.getQueueName());

        File localFile = unit.getSubmitFile() instanceof TransportableFile
                ? ((TransportableFile) unit.getSubmitFile()).getFile() : null;
        // Results go back to the folder holding the local submit file; when the submit file is not
        // a TransportableFile there is no local folder, and nothing is downloaded.
        File localDir = localFile == null ? null : localFile.getAbsoluteFile().getParentFile();
        this.localPath = localDir == null ? null : localDir.getPath();
    }

    // after loading from the saved list.
    public void restore(SSHServer server) {
        this.server = server;
    }

    public String getId() {
        return this.id;
    }

    public SSHServer getServer() {
        return this.server;
    }

    public String getDirectoryPathOnServer() {
        return this.directoryPath;
    }

    public synchronized String getProperty(String key) {
        return this.properties == null ? null : this.properties.get(key);
    }

    public void setProperty(String key, String value) {
        synchronized (this) {
            this.properties.put(key, value);
        }
        SSHServerFactory.getInstance().saveServers();
    }

    public synchronized boolean isCalculating() {
        return this.calculating;
    }

    // false: the results are taken, and the job leaves the list of its server.
    public void setCalculating(boolean calculating) {
        synchronized (this) {
            this.calculating = calculating;
        }
        if (!calculating && this.server != null) {
            this.server.removeJob(this);
        }
    }

    // the status, asked to the server at most every few seconds; when it turns DONE the results are downloaded.
    public SSHJobStatus getStatus() {
        synchronized (this) {
            // The check and the time stamp happen under the lock, but the remote query runs
            // outside it, so a slow server does not block other callers.
            if (this.status == SSHJobStatus.DONE || this.server == null
                    || System.currentTimeMillis() - this.statusTime < STATUS_INTERVAL) {
                return this.status;
            }
            this.statusTime = System.currentTimeMillis();
        }

        String answer = null;
        try {
            // The marker wins; otherwise kill -0 tests whether the process is alive, and a dead
            // process with no marker also counts as DONE.
            answer = this.server.execute("cd " + SSHServer.quote(this.directoryPath) + " && if [ -f " + EXIT_FILE
                    + " ]; then echo DONE; elif kill -0 " + this.id + " 2> /dev/null; then echo RUNNING; else echo DONE; fi")
                    .trim();
        } catch (IOException e) {
            e.printStackTrace();
            return this.status;
        }

        // If the download fails the status stays RUNNING, and the next query after the interval
        // tries again.
        if ("DONE".equals(answer) && this.downloadResults()) {
            synchronized (this) {
                this.status = SSHJobStatus.DONE;
            }
            SSHServerFactory.getInstance().saveServers();
        }
        return this.status;
    }

    // kills the job (its process group) in another thread.
    public void killLater() {
        Thread thread = new Thread(() -> {
            try {
                // The negative id targets the process group started by setsid; if that fails, the
                // single process is killed.
                this.server.execute("kill -TERM -- -" + this.id + " 2> /dev/null || kill -TERM " + this.id);
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                // Resetting the timer makes the following getStatus query at once instead of
                // waiting out the interval.
                this.statusTime = 0L;
            }
            this.getStatus();
        });
        thread.setDaemon(true);
        thread.start();
    }

    private boolean downloadResults() {
        // Nothing to fetch counts as success, so the job can still turn DONE.
        if (this.localPath == null || this.server.getData().isAlwaysOffline()) {
            return true;
        }

        try {
            this.download(this.directoryPath, new File(this.localPath));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void download(String remotePath, File local) throws IOException {
        for (SSHServer.Entry entry : this.server.list(remotePath)) {
            String path = remotePath + "/" + entry.getName();
            if (entry.isDirectory()) {
                this.download(path, new File(local, entry.getName()));
            } else if (!EXIT_FILE.equals(entry.getName())) {
                this.server.download(path, new File(local, entry.getName()));
            }
        }
    }
}
