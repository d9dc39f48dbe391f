/*
 * Supplies the TB3-specific result explorer and result file tree to ResultAction; each factory
 * returns null without a controller and project.
 */
package jalvazo.app.project.viewer.result.tb3;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.tb3.TB3FXResultFileTree;
import jalvazo.app.project.viewer.result.ResultAction;
import jalvazo.project.tb3.TB3Project;

import java.io.IOException;

public class TB3ResultAction extends ResultAction<TB3Project> {

	public TB3ResultAction(TB3Project project, NLFXProjectController projectController) {
		super(project, projectController);
	}

	@Override
	protected TB3FXResultExplorer createExplorer(NLFXProjectController projectController, TB3Project project) {
		if (projectController == null || project == null) {
    		return null;

		} else {
			return new TB3FXResultExplorer(projectController, project);
		}
	}

	@Override
	protected TB3FXResultFileTree createFileTree(NLFXProjectController projectController, TB3Project project) {
		if (projectController == null || project == null) {
    		return null;

		} else {
			TB3FXResultFileTree fileTree = null;
			try {
				fileTree = new TB3FXResultFileTree(projectController, project);

			} catch (IOException e) {
				e.printStackTrace();
				fileTree = null;
			}

			return fileTree;
		}
	}

}
