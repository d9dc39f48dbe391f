package jalvazo.run;

import jalvazo.project.Project;

// a calculation running on this machine for a project.
public abstract class RunningNode {

    private Project project;

    protected RunningNode(Project project) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;
    }

    public Project getProject() {
        return this.project;
    }

    public abstract RunningType getType();

    public abstract int getNumProcesses();

    public abstract int getNumThreads();

    // ends the calculation.
    public abstract void stop();
}
