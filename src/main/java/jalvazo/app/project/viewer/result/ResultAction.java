package jalvazo.app.project.viewer.result;

import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultFileTree;
import jalvazo.project.SubProject;

import javafx.scene.Node;

// the result mode of a project tab: the explorer of result buttons over the atoms viewer, the file tree at the right
public abstract class ResultAction<P extends SubProject> {

    private P project;

    private NLFXProjectController projectController;

    private NLFXResultExplorer<P> explorer;

    private NLFXResultFileTree<P> fileTree;

    protected ResultAction(P project, NLFXProjectController projectController) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        if (projectController == null) {
            throw new IllegalArgumentException("projectController is null.");
        }

        this.project = project;
        this.projectController = projectController;
        this.explorer = null;
        this.fileTree = null;
    }

    // shows the explorer and the file tree, and refreshes the explorer until the mode is left
    public boolean showResult() {
        this.explorer = this.createExplorer(this.projectController, this.project);
        this.fileTree = this.createFileTree(this.projectController, this.project);
        if (this.explorer == null || this.fileTree == null) {
            return false;
        }

        NLFXResultExplorer<P> shownExplorer = this.explorer;
        Node explorerNode = shownExplorer.getNode();
        this.projectController.showOnEditorPane(AppMode.RESULT_EXPLORER, this.fileTree.getNode(), explorerNode, () -> shownExplorer.stop());
        shownExplorer.start();
        return true;
    }

    // the logs and the files read again (e.g. after files are downloaded)
    public void reload() {
        if (this.fileTree != null) {
            this.fileTree.reload();
        }

        NLFXResultExplorer<P> shownExplorer = this.explorer;
        if (shownExplorer != null) {
            Thread thread = new Thread(() -> shownExplorer.reload());
            thread.setDaemon(true);
            thread.start();
        }
    }

    protected abstract NLFXResultExplorer<P> createExplorer(NLFXProjectController projectController, P project);

    protected abstract NLFXResultFileTree<P> createFileTree(NLFXProjectController projectController, P project);
}
