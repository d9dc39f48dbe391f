/*
 * Reads the per-training table from the file named HMCProject.PERTRAIN_FILE_NAME through readData,
 * with HMCPerTrainData's constructor as the parser.
 */
package jalvazo.project.property.slhmc.pertrain;

import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.slhmc.HMCProjectAbstractData;
import jalvazo.project.slhmc.HMCProject;

public final class HMCProjectPerTrain extends HMCProjectAbstractData {

    protected HMCProjectPerTrain(String localPathBase, String remotePathBase, SSHServer sshServer) {
        super(localPathBase, remotePathBase, sshServer);
    }

    public HMCPerTrainData getPerTrainData() {
        return this.readData(HMCProject.PERTRAIN_FILE_NAME, HMCPerTrainData::new);
    }
}
