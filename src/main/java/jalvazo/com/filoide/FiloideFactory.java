package jalvazo.com.filoide;

import jalvazo.com.ssh.SSHServer;

import java.io.File;
import java.io.IOException;

// makes the Filoide of a local file, on this machine (no server) or on a server (its path there from SSHServer).
public final class FiloideFactory {

    private static FiloideFactory instance = null;

    public static synchronized FiloideFactory getInstance() {
        if (instance == null) {
            instance = new FiloideFactory();
        }
        return instance;
    }

    private FiloideFactory() {
    }

    // the Filoide of a file on this machine
    public Filoide getFiloide(File file) {
        return this.getFiloide(file, null);
    }

    public Filoide getFiloide(File file, SSHServer server) {
        if (file == null) {
            return null;
        }

        if (server == null) {
            return new Filoide(file);
        }

        String remotePath = server.getPathOnServer(file);
        try {
            return new SSHFiloide(file, server, remotePath, server.stat(remotePath));
        } catch (IOException e) {
            e.printStackTrace();
            return new PhantomSSHFiloide(file, server);
        }
    }
}
