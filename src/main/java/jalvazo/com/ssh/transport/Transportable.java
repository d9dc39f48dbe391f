package jalvazo.com.ssh.transport;

import jalvazo.com.ssh.SSHServer;

import java.io.IOException;

// something to be put on a server: a name, a folder there (null: the folder of the job), and the upload itself.
public interface Transportable {

    String getName();

    String getDirectoryPathOnServer();

    boolean isExecutable();

    void transport(SSHServer server, String remotePath) throws IOException;
}
