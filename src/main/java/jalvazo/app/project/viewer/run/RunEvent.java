/*
 * Carries exactly one way to run a calculation: a local RunningNode, an SSH runner or a Lambda
 * runner. Each constructor sets only one of these fields and nothing changes them afterwards.
 * getProject and getHostName check the three fields in the same order RunAction uses, so they
 * describe the same runner that RunAction launches.
 */
package jalvazo.app.project.viewer.run;

import jalvazo.com.ssh.SSHServer;
import jalvazo.project.Project;
import jalvazo.project.SubProject;
import jalvazo.run.RunningNode;
import jalvazo.run.lambda.LambdaRunner;
import jalvazo.run.ssh.SSHRunner;

public final class RunEvent<P extends SubProject> {

    private RunningNode runningNode = null;
    private SSHRunner<P> sshRunner = null;
    private LambdaRunner<P> lambdaRunner = null;

    /**
     * Private, so events can only be created through the three single-runner constructors, which
     * only code in this package can call because the class is final.
     */
    private RunEvent() {
    }

    protected RunEvent(RunningNode runningNode) {
        this();
        this.runningNode = runningNode;
    }

    protected RunEvent(SSHRunner<P> sshRunner) {
        this();
        this.sshRunner = sshRunner;
    }

    protected RunEvent(LambdaRunner<P> lambdaRunner) {
        this();
        this.lambdaRunner = lambdaRunner;
    }

    public RunningNode getRunningNode() {
        return this.runningNode;
    }

    public SSHRunner<P> getSSHRunner() {
        return this.sshRunner;
    }

    public LambdaRunner<P> getLambdaRunner() {
        return this.lambdaRunner;
    }

    /**
     * A local node knows its project directly, while SSH and Lambda runners hold a sub-project,
     * whose parent is returned instead.
     */
    public Project getProject() {
        if (this.runningNode != null) {
            return this.runningNode.getProject();

        } else if (this.sshRunner != null) {
            P subProject = this.sshRunner.getProject();
            return subProject == null ? null : subProject.getParent();

        } else if (this.lambdaRunner != null) {
            P subProject = this.lambdaRunner.getProject();
            return subProject == null ? null : subProject.getParent();
        }

        return null;
    }

    /**
     * "localhost" matches the default RunAction uses for projects with no remote host, so a local
     * rerun does not clear their status.
     */
    public String getHostName() {
        if (this.runningNode != null) {
            return "localhost";

        } else if (this.sshRunner != null) {
            SSHServer sshServer = this.sshRunner.getSSHServer();
            return sshServer == null ? null : sshServer.getName();

        } else if (this.lambdaRunner != null) {
            return "Lambda";
        }

        return null;
    }
}
