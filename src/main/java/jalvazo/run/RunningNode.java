package jalvazo.run;

import jalvazo.project.Project;
import jalvazo.project.SubProject;

import javafx.application.Platform;

// a calculation on this machine for a project, as RunningManager runs it: its node, type, processes and threads.
public class RunningNode {

    private RunningSubNode<?> subNode;

    private RunningType type;

    private int numProcesses;

    private int numThreads;

    public RunningNode(RunningSubNode<?> subNode, RunningType type, int numProcesses, int numThreads) {
        if (subNode == null) {
            throw new IllegalArgumentException("subNode is null.");
        }

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        this.subNode = subNode;
        this.type = type;
        this.numProcesses = Math.max(1, numProcesses);
        this.numThreads = Math.max(1, numThreads);
    }

    public Project getProject() {
        SubProject subProject = this.subNode.getProject();
        return subProject == null ? null : subProject.getParent();
    }

    public RunningType getType() {
        return this.type;
    }

    public int getNumProcesses() {
        return this.numProcesses;
    }

    public int getNumThreads() {
        return this.numThreads;
    }

    // runs the calculation to its end; the project's calculation status is restored if it failed.
    public void run() {
        this.subNode.run(this.numProcesses, this.numThreads);

        Project project = this.getProject();
        if (this.subNode.isFailed() && project != null) {
            // after the run action has recorded the job (on the JavaFX thread)
            try {
                Platform.runLater(() -> project.restoreCalculationStatus());
            } catch (IllegalStateException e) {
                project.restoreCalculationStatus();
            }
        }
    }

    // ends the calculation.
    public void stop() {
        this.subNode.stop();
    }
}
