package jalvazo.com.ssh.job;

// the status of a job on a server.
public enum SSHJobStatus {
    RUNNING, DONE
}
