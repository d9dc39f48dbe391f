package jalvazo.app.icon;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

// an entry of the explorer: a file or folder, or (in subclasses) a server or job.
public class NLFXIcon {

	private static final String FOLDER_PATH = "M0 2 h5 l1.5 1.5 h7.5 v9 h-14 z";

	private static final String FILE_PATH = "M1 0 h7 l4 4 v10 h-11 z";

	private File file;

	private String name;

	private boolean folder;

	public NLFXIcon(File file) {
		if (file == null) {
			throw new IllegalArgumentException("file is null.");
		}

		this.file = file;
		this.name = file.getName();
		this.folder = false;
	}

	public NLFXIcon(String name) {
		this(name, false);
	}

	// an entry with no local file (e.g. a server or a remote folder).
	public NLFXIcon(String name, boolean folder) {
		if (name == null) {
			throw new IllegalArgumentException("name is null.");
		}

		this.file = null;
		this.name = name;
		this.folder = folder;
	}

	public File getFile() {
		return this.file;
	}

	public String getName() {
		return this.name;
	}

	public boolean isDirectory() {
		return this.file == null ? this.folder : this.file.isDirectory();
	}

	public Node getGraphic() {
		SVGPath path = new SVGPath();
		path.setContent(this.isDirectory() ? FOLDER_PATH : FILE_PATH);
		path.setFill(this.isDirectory() ? Color.GOLDENROD : Color.LIGHTGRAY);
		path.setStroke(Color.DIMGRAY);
		return path;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
