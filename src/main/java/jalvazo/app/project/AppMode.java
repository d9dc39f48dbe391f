package jalvazo.app.project;

// what a project tab shows beside its atoms viewer
public enum AppMode {

	NORMAL(false),

	INPUT_FILE(false),

	ALTERNATIVE_EDITOR(false),

	MODELER(false),

	DESIGNER(false),

	RESULT_EXPLORER(true),

	RESULT_VIEWER(true);

	private boolean result;

	private AppMode(boolean result) {
		this.result = result;
	}

	public boolean isResult() {
		return this.result;
	}
}
