/*
 * Folder settings for Python, read from and saved to the PyPath singleton through the
 * NLFXPathDialog fields.
 */
package jalvazo.app.setting.python;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.NLFXPathDialog;
import jalvazo.com.path.PyPath;
import jalvazo.com.path.ProgramPath;

public class PyFXPathDialog extends NLFXPathDialog {

	public PyFXPathDialog(NLFXMainController mainController) {
		super("Python");
	}

	@Override
	protected ProgramPath getProgramPath() {
		return PyPath.getInstance();
	}
}
