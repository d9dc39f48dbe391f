package jalvazo.project.property.data;

import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;

// result data of a project, whose files are in the project folder and, while calculating remotely, on a server
public abstract class ProjectAbstractData {

    protected String localPathBase;

    protected String remotePathBase;

    protected SSHServer sshServer;

    protected ProjectAbstractData(String localPathBase, String remotePathBase, SSHServer sshServer) {
        if (localPathBase == null) {
            throw new IllegalArgumentException("localPathBase is null.");
        }

        this.localPathBase = localPathBase;
        this.remotePathBase = remotePathBase;
        this.sshServer = sshServer;
    }

    // the file of the name, fetched from the server when there is one
    protected Filoide getFiloide(String fileName) {
        TrackedFile file = new TrackedFile(this.localPathBase, fileName);
        if (this.remotePathBase != null && !this.remotePathBase.isEmpty()) {
            file.setPathForRemote(this.remotePathBase + "/" + fileName);
        }

        return FiloideFactory.getInstance().getFiloide(file, this.sshServer);
    }
}
