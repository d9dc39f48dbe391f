package jalvazo.app.project.editor.input.qe;

import jalvazo.project.Project;
import jalvazo.project.qe.QEInputMode;
import jalvazo.project.qe.QEProject;

// how the QE inputs of a project are offered for editing
public final class QEInputEditorActions {

	private static final String ONLY_SCF_MENU = "qeInputOnlyScfMenu";

	private QEInputEditorActions() {
	}

	// only the SCF input is offered (as in the tabs of a grand project)
	public static void showOnlyScfMenu(Project project) {
		QEProject qeProject = project == null ? null : project.getQEProject();
		if (qeProject != null) {
			project.setAnyObject(ONLY_SCF_MENU, Boolean.TRUE);
			qeProject.setInputMode(QEInputMode.SCF);
		}
	}

	public static boolean isOnlyScfMenu(Project project) {
		return project != null && Boolean.TRUE.equals(project.getAnyObject(ONLY_SCF_MENU));
	}
}
