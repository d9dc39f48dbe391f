package jalvazo.app.menu;

import jalvazo.app.NLFXMainController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Menu;

// the top menu of the main window, loaded from NLFXTopMenu.fxml
public class NLFXTopMenu {

	private NLFXTopMenuController controller;

	public NLFXTopMenu(NLFXMainController mainController) throws IOException {
		if (mainController == null) {
			throw new IllegalArgumentException("mainController is null.");
		}

		this.controller = new NLFXTopMenuController(mainController);

		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NLFXTopMenu.fxml"));
		fxmlLoader.setController(this.controller);
		fxmlLoader.load();
	}

	public Menu getMenu() {
		return this.controller.getMenu();
	}

	// for the menu bar of macOS: the menus taken out of the top menu
	public Menu[] extractMenusForMac() {
		return this.controller.extractMenusForMac();
	}
}
