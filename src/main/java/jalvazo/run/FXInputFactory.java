package jalvazo.run;

import jalvazo.com.fx.FXThread;
import jalvazo.project.SubProject;

// makes the input of a calculation from its project, on the JavaFX thread (where the project's editors live).
public abstract class FXInputFactory<P extends SubProject, I> {

    protected FXInputFactory() {
    }

    public I getInput(P project) {
        if (project == null) {
            return null;
        }

        // createInput runs on the JavaFX thread through FXThread; a null project never reaches it.
        return new FXThread<I>(() -> this.createInput(project)).getResult();
    }

    protected abstract I createInput(P project);
}
