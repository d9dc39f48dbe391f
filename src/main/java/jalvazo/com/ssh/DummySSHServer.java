/*
 * Stands in for the server named SSHServerFactory.LOCALHOST and does the same operations on this
 * machine. Remote paths are resolved against the user's home folder unless they are absolute.
 * Commands run through sh -c from the home folder, and uploads and downloads are plain local file
 * copies. The connection test always succeeds.
 */
package jalvazo.com.ssh;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

// the "localhost" server: its jobs run on this machine with sh, and its files are copied locally.
public class DummySSHServer extends SSHServer {

    public DummySSHServer(SSHData data) {
        super(SSHServerFactory.LOCALHOST, data);
    }

    private static File home() {
        return new File(System.getProperty("user.home"));
    }

    private static File toFile(String path) {
        File file = new File(path);
        // A relative path such as "jobs/a" becomes <home>/jobs/a, the same folder the commands
        // start in.
        return file.isAbsolute() ? file : new File(home(), path);
    }

    @Override
    public boolean testConnection() {
        return true;
    }

    @Override
    public String getWorkPath() {
        String workDir = this.getData().getWorkDir();
        // No work folder set means the home folder; otherwise SSHServer's own work path is used.
        return workDir == null || workDir.isEmpty() ? home().getAbsolutePath() : super.getWorkPath();
    }

    @Override
    public String execute(String command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", command).directory(home());
        // Discarding stderr keeps only stdout in the result, and no error pipe is left to fill up.
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        try {
            // All output is read before waitFor, so a command with large output does not stall on
            // a full pipe; a non-zero exit becomes an IOException.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("`" + command + "' failed.");
            }
            return output;
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static void copy(File src, File dst) throws IOException {
        // Source and destination with the same canonical path make the copy a no-op.
        if (src.getCanonicalFile().equals(dst.getCanonicalFile())) {
            return;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot make " + parent.getPath());
        }
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void upload(File file, String remotePath) throws IOException {
        copy(file, toFile(remotePath));
    }

    @Override
    public void download(String remotePath, File file) throws IOException {
        copy(toFile(remotePath), file);
    }

    @Override
    public Entry stat(String remotePath) {
        File file = toFile(remotePath);
        // A missing file gives null rather than an exception.
        return file.exists() ? new Entry(file.getName(), file.isDirectory(), file.length()) : null;
    }

    @Override
    public List<Entry> list(String remoteDir) throws IOException {
        File[] files = toFile(remoteDir).listFiles();
        // listFiles gives null for a missing folder, a plain file or an I/O error, and this is
        // reported as an IOException.
        if (files == null) {
            throw new IOException("cannot list " + remoteDir);
        }

        List<Entry> entries = new ArrayList<>();
        for (File file : files) {
            entries.add(new Entry(file.getName(), file.isDirectory(), file.length()));
        }
        return entries;
    }
}
