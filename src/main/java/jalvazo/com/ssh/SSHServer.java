/*
 * Wraps one SSH server. A single JSch session is opened lazily and reused while it stays
 * connected. Each shell command runs on a fresh exec channel, and each transfer, stat or listing
 * runs on a fresh SFTP channel that is closed afterwards. Connection settings come from SSHData,
 * and disconnect drops the session so the next call reconnects with the current settings. Local
 * files and relative paths are mapped to paths under the work folder. Jobs sit in a list guarded
 * by this server's monitor, and each add or remove that changes it makes SSHServerFactory save the
 * servers.
 */
package jalvazo.com.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import jalvazo.com.ssh.job.SSHJob;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

// an SSH server: runs commands and moves files over JSch, and keeps the jobs posted to it.
public class SSHServer {

    /**
     * Timeout in milliseconds for the session connect and for each channel connect, so 10000 gives
     * ten seconds.
     */
    private static final int TIMEOUT = 10000;

    // an entry of a remote folder
    public static class Entry {

        private final String name;

        private final boolean directory;

        /**
         * Size in bytes as reported by the SFTP attributes; for a folder it is whatever the server
         * reports.
         */
        private final long length;

        public Entry(String name, boolean directory, long length) {
            this.name = name;
            this.directory = directory;
            this.length = length;
        }

        public String getName() {
            return this.name;
        }

        public boolean isDirectory() {
            return this.directory;
        }

        public long length() {
            return this.length;
        }
    }

    private String name;

    private SSHData data;

    /**
     * The cached session, created by getSession and cleared by disconnect; it is read and written
     * only under this server's monitor.
     */
    private Session session;

    /**
     * Jobs posted to this server, with duplicates detected by equals; it is changed only under
     * this server's monitor, and getJobs hands out copies.
     */
    private List<SSHJob<?>> jobs;

    /**
     * Starts without a session, so the first command or transfer is what connects.
     */
    protected SSHServer(String name, SSHData data) {
        if (name == null) {
            throw new IllegalArgumentException("name is null.");
        }
        if (data == null) {
            throw new IllegalArgumentException("data is null.");
        }

        this.name = name;
        this.data = data;
        this.session = null;
        this.jobs = new ArrayList<>();
    }

    public String getName() {
        return this.name;
    }

    public SSHData getData() {
        return this.data;
    }

    /**
     * Shares the monitor with getSession, so a session being created is not dropped halfway;
     * SSHServerEditor calls this after editing the data so the next call reconnects with the new
     * settings.
     */
    public synchronized void disconnect() {
        if (this.session != null) {
            this.session.disconnect();
            this.session = null;
        }
    }

    /**
     * Returns the cached session while it is connected; a session closed by the server is replaced
     * by a new one on the next call. Synchronized so concurrent callers share one session.
     */
    private synchronized Session getSession() throws IOException {
        if (this.session != null && this.session.isConnected()) {
            return this.session;
        }

        try {
            JSch jsch = new JSch();
            // Host keys are read from and added to the local user's ~/.ssh/known_hosts.
            jsch.setKnownHosts(new File(System.getProperty("user.home"), ".ssh/known_hosts").getPath());
            String password = this.data.getPassword();
            String keyPath = this.data.getKeyPath();
            // With a key path, the password is used as the key's passphrase; without one, a
            // non-null password is set as the login password below.
            if (keyPath != null && !keyPath.isEmpty()) {
                jsch.addIdentity(keyPath, password);
            }

            Session session = jsch.getSession(this.data.getUser(), this.data.getHost(), this.data.getPort());
            if ((keyPath == null || keyPath.isEmpty()) && password != null) {
                session.setPassword(password);
            }
            // a new server's key is kept in known_hosts; a key other than the one kept there is refused.
            session.setConfig("StrictHostKeyChecking", "ask");
            // Non-interactive prompts: only yes/no questions ending as shown get yes, passwords
            // and passphrases are never asked for, and messages are dropped.
            session.setUserInfo(new UserInfo() {
                public boolean promptYesNo(String message) {
                    return message.endsWith("continue connecting?") || message.endsWith("create it?");
                }

                public String getPassphrase() {
                    return null;
                }

                public String getPassword() {
                    return null;
                }

                public boolean promptPassphrase(String message) {
                    return false;
                }

                public boolean promptPassword(String message) {
                    return false;
                }

                public void showMessage(String message) {
                }
            });
            // The field is set only after connect succeeds, so a failed attempt leaves the earlier
            // value in place.
            session.connect(TIMEOUT);
            this.session = session;
            return session;

        } catch (JSchException e) {
            // JSch failures become an IOException naming the server, so callers deal with one
            // exception type.
            throw new IOException("cannot connect to " + this.name + ": " + e.getMessage(), e);
        }
    }

    // true if a command runs on the server.
    public boolean testConnection() {
        try {
            // The command true exits with 0, so any failure to connect or to run ends up as an
            // IOException here.
            this.execute("true");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // runs a command in the home folder on the server; returns its output, or throws if it fails.
    public String execute(String command) throws IOException {
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) this.getSession().openChannel("exec");
            channel.setCommand(command);
            // Stderr is buffered apart from stdout so it can be put into the failure message.
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setErrStream(err);
            InputStream in = channel.getInputStream();
            channel.connect(TIMEOUT);
            // readAllBytes blocks until stdout ends; the loop then waits in 10 ms steps until the
            // channel closes, because the exit status is only set after that.
            byte[] out = in.readAllBytes();
            while (!channel.isClosed()) {
                Thread.sleep(10);
            }
            // Any nonzero status, such as 1 from a failed mkdir, throws with the stderr text, and
            // stdout is discarded.
            if (channel.getExitStatus() != 0) {
                throw new IOException("`" + command + "' failed: " + err.toString(StandardCharsets.UTF_8));
            }
            return new String(out, StandardCharsets.UTF_8);

        } catch (JSchException | InterruptedException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    /**
     * The caller owns the returned channel and must disconnect it; each caller here does so in a
     * finally block.
     */
    private ChannelSftp openSftp() throws IOException {
        try {
            ChannelSftp channel = (ChannelSftp) this.getSession().openChannel("sftp");
            channel.connect(TIMEOUT);
            return channel;
        } catch (JSchException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    // uploads a file, making its folder.
    public void upload(File file, String remotePath) throws IOException {
        // mkdir -p creates missing parents and succeeds if they already exist; for example, "run/a
        // b/in.txt" gives mkdir -p 'run/a b'.
        this.execute("mkdir -p " + quote(parentOf(remotePath)));
        ChannelSftp channel = this.openSftp();
        try {
            channel.put(file.getPath(), remotePath);
        } catch (SftpException e) {
            throw new IOException(remotePath + ": " + e.getMessage(), e);
        } finally {
            channel.disconnect();
        }
    }

    // downloads a file, making its local folder.
    public void download(String remotePath, File file) throws IOException {
        File parent = file.getParentFile();
        // mkdirs is tried only when the parent folder is missing, and its failure stops the call
        // before any transfer.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot make " + parent.getPath());
        }

        ChannelSftp channel = this.openSftp();
        try {
            channel.get(remotePath, file.getPath());
        } catch (SftpException e) {
            throw new IOException(remotePath + ": " + e.getMessage(), e);
        } finally {
            channel.disconnect();
        }
    }

    // the entry of a remote path, or null if it is not there.
    public Entry stat(String remotePath) throws IOException {
        ChannelSftp channel = this.openSftp();
        try {
            SftpATTRS attrs = channel.stat(remotePath);
            // The name is the last path segment, so "run/out.xml" gives "out.xml".
            return new Entry(new File(remotePath).getName(), attrs.isDir(), attrs.getSize());
        } catch (SftpException e) {
            // Only a missing path maps to null; other SFTP errors, such as a denied permission,
            // are thrown.
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return null;
            }
            throw new IOException(remotePath + ": " + e.getMessage(), e);
        } finally {
            channel.disconnect();
        }
    }

    // the entries of a remote folder.
    public List<Entry> list(String remoteDir) throws IOException {
        ChannelSftp channel = this.openSftp();
        try {
            List<Entry> entries = new ArrayList<>();
            Vector<?> lsEntries = channel.ls(remoteDir);
            for (Object obj : lsEntries) {
                LsEntry lsEntry = (LsEntry) obj;
                String name = lsEntry.getFilename();
                // ls lists the folder itself and its parent too; they are skipped so only children
                // are returned, in the order the server sends them.
                if (!".".equals(name) && !"..".equals(name)) {
                    entries.add(new Entry(name, lsEntry.getAttrs().isDir(), lsEntry.getAttrs().getSize()));
                }
            }
            return entries;
        } catch (SftpException e) {
            throw new IOException(remoteDir + ": " + e.getMessage(), e);
        } finally {
            channel.disconnect();
        }
    }

    // the work folder as a path for commands and SFTP (which start in the home folder).
    public String getWorkPath() {
        String workDir = this.data.getWorkDir();
        // For example, an empty value or "~" gives ".", "~/calc" gives "calc", and "/scratch/calc"
        // stays as it is.
        if (workDir == null || workDir.isEmpty() || "~".equals(workDir)) {
            return ".";
        }
        return workDir.startsWith("~/") ? workDir.substring(2) : workDir;
    }

    // a path for remote: absolute, or relative to the work folder.
    public String getPathOnServer(String pathForRemote) {
        if (pathForRemote == null) {
            return null;
        }

        // Backslashes become slashes; with work folder "~/calc", "job1\in.txt" gives
        // "calc/job1/in.txt" and "" gives "calc".
        pathForRemote = pathForRemote.replace('\\', '/');
        if (pathForRemote.startsWith("/")) {
            return pathForRemote;
        }
        return pathForRemote.isEmpty() ? this.getWorkPath() : (this.getWorkPath() + "/" + pathForRemote);
    }

    // the path on the server of a local file: its path for remote if tracked, else its place under the home folder.
    public String getPathOnServer(File file) {
        if (file == null) {
            return null;
        }

        String pathForRemote = file instanceof TrackedFile ? ((TrackedFile) file).getPathForRemote() : null;
        if (pathForRemote == null) {
            String path = file.getAbsolutePath().replace('\\', '/');
            String home = new File(System.getProperty("user.home")).getAbsolutePath().replace('\\', '/');
            // Files under the local home keep their path relative to it, so <home>/calc/a.in gives
            // calc/a.in. Other files lose a drive letter and leading slashes, so C:\data\a.in
            // gives data/a.in. Either result is then placed under the work folder.
            if (path.startsWith(home + "/")) {
                path = path.substring(home.length() + 1);
            } else {
                path = path.replaceFirst("^[A-Za-z]:", "").replaceFirst("^/+", "");
            }
            pathForRemote = path;
        }
        return this.getPathOnServer(pathForRemote);
    }

    /**
     * Returns a copy, so callers can iterate over it while jobs are added or removed.
     */
    public synchronized List<SSHJob<?>> getJobs() {
        return new ArrayList<>(this.jobs);
    }

    public synchronized SSHJob<?> getJob(String id) {
        for (SSHJob<?> job : this.jobs) {
            // A job whose id is null never matches, and a null id matches no job.
            if (job.getId() != null && job.getId().equals(id)) {
                return job;
            }
        }
        return null;
    }

    /**
     * Adds without saving; null and a job already present by equals are refused.
     */
    synchronized boolean putJob(SSHJob<?> job) {
        if (job == null || this.jobs.contains(job)) {
            return false;
        }
        return this.jobs.add(job);
    }

    /**
     * Saves only when the list changed, and the save runs outside this server's lock.
     */
    public void addJob(SSHJob<?> job) {
        if (this.putJob(job)) {
            SSHServerFactory.getInstance().saveServers();
        }
    }

    public void removeJob(SSHJob<?> job) {
        // The lock covers only the list change; the save happens after the lock is released, and
        // only if the job was present.
        synchronized (this) {
            if (!this.jobs.remove(job)) {
                return;
            }
        }
        SSHServerFactory.getInstance().saveServers();
    }

    public static String quote(String path) {
        // Single-quotes the path for a POSIX shell, turning each embedded quote into '\'', so it's
        // becomes 'it'\''s'.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    public static String parentOf(String remotePath) {
        // For example, "a/b/c" gives "a/b", "/c" gives "/", and "c" gives ".".
        int index = remotePath.lastIndexOf('/');
        return index < 0 ? "." : (index == 0 ? "/" : remotePath.substring(0, index));
    }

    @Override
    public String toString() {
        return this.name;
    }
}
