package jalvazo.app.setting;

import jalvazo.com.path.ProgramPath;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * A dialog of the folders of a program and of its MPI (mpiField is left out of the FXML of a program without MPI).
 * An empty folder means the program is found through PATH.
 */
public abstract class NLFXPathDialog extends NLFXSettingDialog {

	@FXML
	private TextField pathField;

	@FXML
	private TextField mpiField;

	protected NLFXPathDialog(String title) {
		super(title);
	}

	// the settings shown; called while the FXML is loaded, so it may not use fields set by a constructor
	protected abstract ProgramPath getProgramPath();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		setText(this.pathField, this.getProgramPath().getPath());
		setText(this.mpiField, this.getProgramPath().getMPIPath());
	}

	@Override
	protected String checkProperties() {
		String message = checkFolder("Folder of program", this.pathField);
		return message != null ? message : checkFolder("Folder of MPI", this.mpiField);
	}

	protected static String checkFolder(String label, TextField field) {
		String path = getText(field);
		return path == null || new File(path).isDirectory() ? null : label + ": " + path + " is not a folder.";
	}

	@Override
	protected void setProperties() {
		this.getProgramPath().setPath(getText(this.pathField));
		if (this.mpiField != null) {
			this.getProgramPath().setMPIPath(getText(this.mpiField));
		}
	}
}
