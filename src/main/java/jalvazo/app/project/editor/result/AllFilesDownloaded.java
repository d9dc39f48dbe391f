package jalvazo.app.project.editor.result;

// told when the result files of a project have been downloaded (false: not downloaded)
@FunctionalInterface
public interface AllFilesDownloaded {

	void onAllFilesDownloaded(boolean downloaded);
}
