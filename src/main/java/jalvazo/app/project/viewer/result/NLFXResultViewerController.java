package jalvazo.app.project.viewer.result;

import jalvazo.app.project.NLFXProjectController;

// what a result viewer shows; reload() shows it anew
public abstract class NLFXResultViewerController {

    protected NLFXProjectController projectController;

    protected NLFXResultViewerController(NLFXProjectController projectController) {
        this.projectController = projectController;
    }

    public abstract void reload();
}
