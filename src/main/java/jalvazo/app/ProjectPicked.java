package jalvazo.app;

import jalvazo.project.Project;

/**
 * Callback for a picked project; return true only if opening it succeeded.
 */
@FunctionalInterface
public interface ProjectPicked {

    /**
     * get picked project.
     * 
     * @param project
     * @return true : opening project is succeeded. false : opening project is
     *         failed.
     */
    public boolean onProjectPicked(Project project);

}
