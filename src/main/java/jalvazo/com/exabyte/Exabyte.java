package jalvazo.com.exabyte;

import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.ssh.SSHServer;

// the Exabyte platform: active when this program runs under an Exabyte licence on the platform's login node.
public final class Exabyte {

    private static final String PROP_CLUSTER = "exabyte_cluster";

    private static Exabyte instance = null;

    public static synchronized Exabyte getInstance() {
        if (instance == null) {
            instance = new Exabyte();
        }
        return instance;
    }

    private Exabyte() {
    }

    public boolean isActivated() {
        License license = License.getInstance();
        return license != null && license.onExabytePlatform();
    }

    // the cluster of the platform that jobs are submitted to (null: the platform's default), used from the next start.
    public String getCluster() {
        String cluster = Environments.getProp().getProperty(PROP_CLUSTER);
        return cluster == null || cluster.isBlank() ? null : cluster.trim();
    }

    public void setCluster(String cluster) {
        if (cluster == null || cluster.isBlank()) {
            Environments.getProp().removeProperty(PROP_CLUSTER);
        } else {
            Environments.getProp().setProperty(PROP_CLUSTER, cluster.trim());
        }
    }

    // jobs run on this machine (no SSH server) go through the platform's cluster.
    public boolean isActivated(SSHServer sshServer) {
        return sshServer == null && this.isActivated();
    }
}
