package jalvazo.project.property.slhmc;

import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.data.ProjectAbstractData;

public abstract class HMCProjectAbstractData extends ProjectAbstractData {

    protected HMCProjectAbstractData(String localPathBase, String remotePathBase, SSHServer sshServer) {
        super(localPathBase, remotePathBase, sshServer);
    }
}
