/*
 * Hands the abstract data factory an HMCProjectFpmd, built from the local path base, remote path
 * base and SSH server passed to createProjectData.
 */
package jalvazo.project.property.slhmc.fpmd;

import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.slhmc.HMCProjectAbstractDataFactory;

public final class HMCProjectFpmdFactory extends HMCProjectAbstractDataFactory<HMCProjectFpmd> {

    @Override
    protected HMCProjectFpmd createProjectData(String localPathBase, String remotePathBase, SSHServer sshServer) {
        return new HMCProjectFpmd(localPathBase, remotePathBase, sshServer);
    }
}
