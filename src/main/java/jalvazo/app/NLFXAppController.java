/*
 * Base of FXML controllers that passes window requests (stage, full screen, quitting) on to the
 * main controller; with a null main controller, getStage returns null and the other calls do
 * nothing.
 */
package jalvazo.app;

import javafx.fxml.Initializable;
import javafx.stage.Stage;

public abstract class NLFXAppController implements Initializable {

	protected NLFXMainController mainController;

	protected NLFXAppController(NLFXMainController mainController) {
		this.mainController = mainController;
	}

	public NLFXMainController getMainController() {
		return this.mainController;
	}

	protected Stage getStage() {
		return this.mainController == null ? null : this.mainController.getStage();
	}

	protected void setFullScreen(boolean fullScreen) {
		if (this.mainController != null) {
			this.mainController.setFullScreen(fullScreen);
		}
	}

	protected void quitSystem() {
		if (this.mainController != null) {
			this.mainController.quitSystem();
		}
	}
}
