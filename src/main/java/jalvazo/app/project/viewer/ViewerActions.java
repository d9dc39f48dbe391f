/*
 * Collects, for one calculation kind, the parts a project tab needs: its sub-project, menu item
 * set, badge, editors, result action and run dialog. The sub-project, item set and icon are made
 * by abstract factory methods on first use and then cached. The alternative editor, input file,
 * result action and run dialog are built anew on each call from the cached sub-project, and each
 * is null when there is no sub-project or, except for the run dialog, no controller. Static
 * helpers record in the Project which menu items are hidden, keyed by item text.
 */
package jalvazo.app.project.viewer;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.input.AlternativeEditorAction;
import jalvazo.app.project.viewer.inputfile.NLFXInputFile;
import jalvazo.app.project.viewer.result.ResultAction;
import jalvazo.app.project.viewer.run.PreparingCalculation;
import jalvazo.project.Project;
import jalvazo.project.SubProject;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;

// what a project tab offers for one calculation kind: its sub-project, menu, badge, editors and run dialog
public abstract class ViewerActions<P extends SubProject> {

	protected Project project;

	/**
	 * The controller may be null, since the constructor does not check it; the controller-based
	 * getters then return null.
	 */
	protected NLFXProjectController controller;

	private P subProject;

	private NLFXViewerItemSet viewerItemSet;

	private NLFXViewerIcon viewerIcon;

	/**
	 * Set by subclasses and null until then.
	 */
	private PreparingCalculation preparingCalculation;

	protected ViewerActions(Project project, NLFXProjectController controller) {
		if (project == null) {
			throw new IllegalArgumentException("project is null.");
		}

		this.project = project;
		this.controller = controller;
	}

	public NLFXProjectController getController() {
		return this.controller;
	}

	// what the run dialog does before a calculation runs
	public PreparingCalculation getPreparingCalculation() {
		return this.preparingCalculation;
	}

	protected void setPreparingCalculation(PreparingCalculation preparingCalculation) {
		this.preparingCalculation = preparingCalculation;
	}

	public P getSubProject() {
		// Made on the first call; if createSubProject returns null, the next call tries again.
		if (this.subProject == null) {
			this.subProject = this.createSubProject();
		}

		return this.subProject;
	}

	public NLFXViewerItemSet getViewerItemSet() {
		if (this.viewerItemSet == null) {
			this.viewerItemSet = this.createViewerItemSet();
		}

		return this.viewerItemSet;
	}

	public NLFXViewerIcon getViewerIcon() {
		if (this.viewerIcon == null) {
			this.viewerIcon = this.createViewerIcon();
		}

		return this.viewerIcon;
	}

	public AlternativeEditorAction<P> getAlternativeEditorAction() {
		P subPrj = this.getSubProject();
		// A new action is created on every call.
		return this.controller == null || subPrj == null ? null : this.createAlternativeEditorAction(this.controller, subPrj);
	}

	public NLFXInputFile<?> getInputFile() {
		P subPrj = this.getSubProject();
		return this.controller == null || subPrj == null ? null : this.createInputFile(this.controller, subPrj);
	}

	public Dialog<?> getRunDialog() {
		P subPrj = this.getSubProject();
		// The run dialog needs only the sub-project, not the controller.
		return subPrj == null ? null : this.createRunDialog(subPrj);
	}

	public ResultAction<P> getResultAction() {
		P subPrj = this.getSubProject();
		return this.controller == null || subPrj == null ? null : this.createResultAction(this.controller, subPrj);
	}

	// a kind without a result explorer shows the files of its folder
	protected ResultAction<P> createResultAction(NLFXProjectController prjCon, P subPrj) {
		return null;
	}

	// the view of the results around the list of their files (null: the list only)
	public Node getResultView(ListView<File> fileList) {
		return null;
	}

	// menus hidden from a project's tab (as in the tabs of a grand project), kept with the project by their text
	private static final String HIDDEN_MENU = "viewerActionsHiddenMenu.";

	/**
	 * Hiding stores Boolean.TRUE and showing stores null, so anything other than TRUE counts as
	 * shown.
	 */
	private static void setMenuHidden(Project project, String text, boolean hidden) {
		if (project != null) {
			project.setAnyObject(HIDDEN_MENU + text, hidden ? Boolean.TRUE : null);
		}
	}

	public static boolean isMenuHidden(Project project, NLFXViewerItem item) {
		// The key is the prefix plus the item's text, e.g. "viewerActionsHiddenMenu.Run", so the
		// texts used by the hide methods must match those used in NLFXViewerItemSet.
		return project != null && item != null && Boolean.TRUE.equals(project.getAnyObject(HIDDEN_MENU + item.getText()));
	}

	public static void hideMenuOfModeler(Project project) {
		setMenuHidden(project, "Modeler", true);
	}

	public static void hideMenuOfJupyter(Project project) {
		setMenuHidden(project, "Jupyter", true);
	}

	public static void hideMenuOfDesigner(Project project) {
		setMenuHidden(project, "Designer", true);
	}

	public static void hideMenuOfSaveAsFile(Project project) {
		setMenuHidden(project, "Save As", true);
	}

	public static void hideMenuOfChangeCalc(Project project) {
		setMenuHidden(project, "Change Calculation", true);
	}

	public static void hideMenuOfGrandProject(Project project) {
		setMenuHidden(project, "Grand Project", true);
	}

	public static void hideMenuOfRun(Project project) {
		setMenuHidden(project, "Run", true);
	}

	/**
	 * Of these helpers, only this one sets a menu back to shown.
	 */
	public static void showMenuOfRun(Project project) {
		setMenuHidden(project, "Run", false);
	}

	public static void hideMenuOfResult(Project project) {
		setMenuHidden(project, "Result", true);
	}

	protected abstract P createSubProject();

	// the items of a kind with an input file, run and result
	protected NLFXViewerItemSet createViewerItemSet() {
		return new NLFXViewerItemSet() {
			@Override
			public NLFXViewerItem[] getItems() {
				// Twelve items in menu order; the Editor item is not among them.
				return new NLFXViewerItem[] { this.getAtomsViewerItem(), this.getInputFileItem(), this.getModelerItem(),
						this.getJupyterItem(), this.getDesignerItem(), this.getSaveFileItem(), this.getSaveAsFileItem(),
						this.getScreenShotItem(), this.getRunItem(), this.getResultItem(), this.getChangeCalcItem(),
						this.getGrandProjectItem() };
			}
		};
	}

	protected abstract NLFXViewerIcon createViewerIcon();

	// a kind without an editor other than the input file
	protected AlternativeEditorAction<P> createAlternativeEditorAction(NLFXProjectController prjCon, P subPrj) {
		return null;
	}

	protected abstract NLFXInputFile<?> createInputFile(NLFXProjectController prjCon, P subPrj);

	protected abstract Dialog<?> createRunDialog(P subPrj);
}
