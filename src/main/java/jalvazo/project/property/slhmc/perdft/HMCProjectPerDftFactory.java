/*
 * Hands the abstract data factory an HMCProjectPerDft, built from the local path base, remote path
 * base and SSH server passed to createProjectData.
 */
package jalvazo.project.property.slhmc.perdft;

import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.slhmc.HMCProjectAbstractDataFactory;

public final class HMCProjectPerDftFactory extends HMCProjectAbstractDataFactory<HMCProjectPerDft> {

    @Override
    protected HMCProjectPerDft createProjectData(String localPathBase, String remotePathBase, SSHServer sshServer) {
        return new HMCProjectPerDft(localPathBase, remotePathBase, sshServer);
    }
}
