package jalvazo.app.project.editor.result.tb3;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultFileTree;
import jalvazo.project.tb3.TB3Project;

import java.io.IOException;

// the files of a ThreeBodyTB project: its inputs, Julia scripts, logs, crystal (XML) and images
public class TB3FXResultFileTree extends NLFXResultFileTree<TB3Project> {

    public TB3FXResultFileTree(NLFXProjectController projectController, TB3Project project) throws IOException {
        super(projectController, project);
    }

    @Override
    protected boolean isShown(String name) {
        return super.isShown(name) && (name.startsWith(TB3Project.getPrefixedName(".")) || name.equals("nanolabo.sh"));
    }
}
