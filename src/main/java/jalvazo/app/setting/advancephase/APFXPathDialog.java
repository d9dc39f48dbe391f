/*
 * Folder settings for Advance/PHASE, read from and saved to the APPath singleton through the
 * NLFXPathDialog fields.
 */
package jalvazo.app.setting.advancephase;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.NLFXPathDialog;
import jalvazo.com.path.APPath;
import jalvazo.com.path.ProgramPath;

public class APFXPathDialog extends NLFXPathDialog {

	public APFXPathDialog(NLFXMainController mainController) {
		super("Advance/PHASE");
	}

	@Override
	protected ProgramPath getProgramPath() {
		return APPath.getInstance();
	}
}
