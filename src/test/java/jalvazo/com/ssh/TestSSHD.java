/*
 * Starts one sshd for the whole test JVM, the first time getInstance is called. ssh-keygen makes a
 * host key and a user key in a temporary folder, and the user's public key becomes
 * authorized_keys. The port comes from binding a ServerSocket to port 0 and is written into the
 * config. The constructor returns only after a TCP connect succeeds, and a shutdown hook stops the
 * process. newFolder creates work folders inside the same temporary folder.
 */
package jalvazo.com.ssh;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Test helper: an sshd of Debian's openssh-server on 127.0.0.1 at a free port, key authentication for the current user.
 */
public final class TestSSHD {

    private static TestSSHD instance = null;

    /**
     * Synchronized so that tests asking at the same time share one sshd instead of starting two.
     */
    public static synchronized TestSSHD getInstance() throws Exception {
        if (instance == null) {
            instance = new TestSSHD();
        }
        return instance;
    }

    private final File dir;

    private final int port;

    private final Process process;

    private TestSSHD() throws Exception {
        this.dir = Files.createTempDirectory("jalvazo-sshd").toFile();
        // -m PEM writes the private key in PEM format and -q keeps ssh-keygen quiet; the user key
        // is made the same way.
        run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f", this.file("host_key"));
        run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f", this.file("user_key"));
        Files.copy(new File(this.dir, "user_key.pub").toPath(), new File(this.dir, "authorized_keys").toPath());
        // Port 0 makes the system pick a free port; the socket is closed right away so that sshd
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            this.port = socket.getLocalPort();
        }
        // StrictModes no lets sshd accept key files in the temporary folder whatever their
        // permissions; the internal sftp subsystem gives SFTP without a separate server binary.
        String config = "ListenAddress 127.0.0.1\nPort " + this.port + "\nPermitRootLogin prohibit-password\n"
                + "AuthorizedKeysFile " + this.file("authorized_keys") + "\nStrictModes no\nUsePAM no\n"
                + "PidFile " + this.file("sshd.pid") + "\nHostKey " + this.file("host_key") + "\nSubsystem sftp internal-sftp\n";
        Files.writeString(new File(this.dir, "sshd_config").toPath(), config);
        // sshd needs /run/sshd as its privilege separation folder, so it is created if it is
        // missing.
        new File("/run/sshd").mkdirs();
        // -D keeps sshd in the foreground so that this Process tracks it; -e sends its log to
        // stderr, which is merged into sshd.log.
        this.process = new ProcessBuilder("/usr/sbin/sshd", "-f", this.file("sshd_config"), "-D", "-e")
                .redirectErrorStream(true).redirectOutput(new File(this.dir, "sshd.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> this.process.destroy()));
        // Up to 100 connect attempts 100 ms apart, about 10 s in all; if none succeeds, the
        // exception carries the sshd log.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", this.port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("sshd does not start: " + Files.readString(new File(this.dir, "sshd.log").toPath()));
    }

    private String file(String name) {
        return new File(this.dir, name).getPath();
    }

    /**
     * inheritIO shows the tool's output in the test console; any exit status other than 0 throws
     * with the command line.
     */
    private static void run(String... command) throws Exception {
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }

    public int getPort() {
        return this.port;
    }

    public String getKeyPath() {
        return this.file("user_key");
    }

    public String getUser() {
        return System.getProperty("user.name");
    }

    /** a new folder on the server side (this machine), for work folders */
    public File newFolder() throws Exception {
        return Files.createTempDirectory(this.dir.toPath(), "remote").toFile();
    }
}
