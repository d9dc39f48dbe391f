/*
 * Reads the first-principles MD table from the project file named HMCProject.FPMD_FILE_NAME
 * through readData, with HMCFpmdData's constructor as the parser.
 */
package jalvazo.project.property.slhmc.fpmd;

import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.slhmc.HMCProjectAbstractData;
import jalvazo.project.slhmc.HMCProject;

public final class HMCProjectFpmd extends HMCProjectAbstractData {

    protected HMCProjectFpmd(String localPathBase, String remotePathBase, SSHServer sshServer) {
        super(localPathBase, remotePathBase, sshServer);
    }

    public HMCFpmdData getFpmdData() {
        return this.readData(HMCProject.FPMD_FILE_NAME, HMCFpmdData::new);
    }
}
