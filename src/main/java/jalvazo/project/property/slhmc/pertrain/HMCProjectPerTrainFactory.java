/*
 * Hands the abstract data factory an HMCProjectPerTrain, built from the local path base, remote
 * path base and SSH server passed to createProjectData.
 */
package jalvazo.project.property.slhmc.pertrain;

import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.slhmc.HMCProjectAbstractDataFactory;

public final class HMCProjectPerTrainFactory extends HMCProjectAbstractDataFactory<HMCProjectPerTrain> {

    @Override
    protected HMCProjectPerTrain createProjectData(String localPathBase, String remotePathBase, SSHServer sshServer) {
        return new HMCProjectPerTrain(localPathBase, remotePathBase, sshServer);
    }
}
