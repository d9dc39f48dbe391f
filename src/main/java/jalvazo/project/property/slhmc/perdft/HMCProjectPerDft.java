/*
 * Reads the per-DFT-step table from the file named HMCProject.PERDFT_FILE_NAME through readData,
 * with HMCPerDftData's constructor as the parser.
 */
package jalvazo.project.property.slhmc.perdft;

import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.slhmc.HMCProjectAbstractData;
import jalvazo.project.slhmc.HMCProject;

public final class HMCProjectPerDft extends HMCProjectAbstractData {

    protected HMCProjectPerDft(String localPathBase, String remotePathBase, SSHServer sshServer) {
        super(localPathBase, remotePathBase, sshServer);
    }

    public HMCPerDftData getPerDftData() {
        return this.readData(HMCProject.PERDFT_FILE_NAME, HMCPerDftData::new);
    }
}
