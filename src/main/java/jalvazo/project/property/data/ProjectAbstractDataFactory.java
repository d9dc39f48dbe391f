/*
 * Caches one data object built from a local path, a remote path and a server. Each setter drops
 * the cache, so the next getProjectData builds a new object through createProjectData from the
 * current three values.
 */
package jalvazo.project.property.data;

import jalvazo.com.ssh.SSHServer;

// makes the data of a project once, and anew when its place changes
public abstract class ProjectAbstractDataFactory<T extends ProjectAbstractData> {

    private String path;

    private String pathForRemote;

    private SSHServer sshServer;

    private T projectData;

    protected ProjectAbstractDataFactory() {
        this.path = null;
        this.pathForRemote = null;
        this.sshServer = null;
        this.projectData = null;
    }

    public synchronized void setPath(String path) {
        this.path = path;
        this.projectData = null;
    }

    public synchronized void setPathForRemote(String pathForRemote) {
        this.pathForRemote = pathForRemote;
        this.projectData = null;
    }

    public synchronized void setSSHServer(SSHServer sshServer) {
        this.sshServer = sshServer;
        this.projectData = null;
    }

    public synchronized T getProjectData() {
        // Until a local path is set this returns null; a null remote path or server is passed on
        // as is.
        if (this.projectData == null && this.path != null) {
            this.projectData = this.createProjectData(this.path, this.pathForRemote, this.sshServer);
        }

        return this.projectData;
    }

    /**
     * Called under the factory's lock, at most once per change of place.
     */
    protected abstract T createProjectData(String localPathBase, String remotePathBase, SSHServer sshServer);
}
