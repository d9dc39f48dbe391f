/*
 * Hands the abstract data factory an HMCProjectMovie, built from the local path base, remote path
 * base and SSH server passed to createProjectData.
 */
package jalvazo.project.property.slhmc.movie;

import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.slhmc.HMCProjectAbstractDataFactory;

public final class HMCProjectMovieFactory extends HMCProjectAbstractDataFactory<HMCProjectMovie> {

    @Override
    protected HMCProjectMovie createProjectData(String localPathBase, String remotePathBase, SSHServer sshServer) {
        return new HMCProjectMovie(localPathBase, remotePathBase, sshServer);
    }
}
