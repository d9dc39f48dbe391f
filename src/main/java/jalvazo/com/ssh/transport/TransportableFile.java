/*
 * Wraps a local file as a Transportable: its name is the local file name, its folder is whatever
 * was given, and transport uploads the file unchanged to the path the caller built.
 */
package jalvazo.com.ssh.transport;

import jalvazo.com.ssh.SSHServer;

import java.io.File;
import java.io.IOException;

// a local file to be uploaded into a folder on the server (null: the folder of the job).
public class TransportableFile implements Transportable {

    private File file;

    /**
     * When this is null, SSHJobUnit puts the file in the job folder; when it starts with "~/",
     * that prefix is dropped there.
     */
    private String directoryPathOnServer;

    private boolean executable;

    public TransportableFile(File file, String directoryPathOnServer, boolean executable) {
        if (file == null) {
            throw new IllegalArgumentException("file is null.");
        }

        this.file = file;
        this.directoryPathOnServer = directoryPathOnServer;
        this.executable = executable;
    }

    public File getFile() {
        return this.file;
    }

    @Override
    public String getName() {
        return this.file.getName();
    }

    @Override
    public String getDirectoryPathOnServer() {
        return this.directoryPathOnServer;
    }

    @Override
    public boolean isExecutable() {
        return this.executable;
    }

    @Override
    public void transport(SSHServer server, String remotePath) throws IOException {
        server.upload(this.file, remotePath);
    }
}
