package jalvazo.com.filoide;

import jalvazo.com.ssh.SSHServer;

import java.io.File;

// a file of a server that cannot be reached now: it answers from the local copy.
public class PhantomSSHFiloide extends Filoide {

    private SSHServer server;

    protected PhantomSSHFiloide(File file, SSHServer server) {
        super(file);
        if (server == null) {
            throw new IllegalArgumentException("server is null.");
        }

        this.server = server;
    }

    @Override
    protected Filoide createChild(File child) {
        return new PhantomSSHFiloide(child, this.server);
    }

    @Override
    public String toString() {
        return this.server.getName() + " (offline): " + this.getPath();
    }
}
