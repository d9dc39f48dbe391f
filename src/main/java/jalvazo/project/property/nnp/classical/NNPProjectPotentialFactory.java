/*
 * Makes the NNPProjectPotential for one CSV path, relative to the folder given to setPath; the
 * superclass calls createProjectData with the base paths and the server.
 */
package jalvazo.project.property.nnp.classical;

import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.data.ProjectAbstractDataFactory;

public final class NNPProjectPotentialFactory extends ProjectAbstractDataFactory<NNPProjectPotential> {

    private String fileName;

    public NNPProjectPotentialFactory(String fileName) {
        super();

        if (fileName == null) {
            throw new IllegalArgumentException("fileName is null.");
        }

        this.fileName = fileName;
    }

    @Override
    protected NNPProjectPotential createProjectData(String localPathBase, String remotePathBase, SSHServer sshServer) {
        return new NNPProjectPotential(localPathBase, remotePathBase, sshServer, this.fileName);
    }
}
