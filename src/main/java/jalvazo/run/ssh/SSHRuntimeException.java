/*
 * Checked exception that carries only a message; LMSSHRunner throws it when job preparation fails.
 */
package jalvazo.run.ssh;

public final class SSHRuntimeException extends Exception {

    public SSHRuntimeException(String msg) {
        super(msg);
    }
}
