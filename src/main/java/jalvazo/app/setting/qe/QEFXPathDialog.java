/*
 * Folder settings for Quantum ESPRESSO, read from and saved to the QEPath singleton through the
 * NLFXPathDialog fields.
 */
package jalvazo.app.setting.qe;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.NLFXPathDialog;
import jalvazo.com.path.QEPath;
import jalvazo.com.path.ProgramPath;

public class QEFXPathDialog extends NLFXPathDialog {

	public QEFXPathDialog(NLFXMainController mainController) {
		super("Quantum ESPRESSO");
	}

	@Override
	protected ProgramPath getProgramPath() {
		return QEPath.getInstance();
	}
}
