/*
 * Builds the behaviour of the application's top menu. Once the @FXML menus and items are injected,
 * initialize styles the icon-only top menu and attaches an action to each item that is present.
 * Most actions either open a web page through the main controller or open a settings dialog. Some
 * items or whole menus are removed from their parent depending on locale, operating system or
 * whether Exabyte is activated. Import and delete actions share helpers that show a chooser on the
 * main stage, then copy or delete on a new background thread and end with an optional reload
 * callback.
 */
package jalvazo.app.menu;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.about.NLFXAboutDialog;
import jalvazo.app.curl.NLFXCurlDialog;
import jalvazo.app.exabyte.NLFXExabyteClusterDialog;
import jalvazo.app.javavm.NLFXJavaVMSettingDialog;
import jalvazo.app.jupyter.NLFXJupyterSettingDialog;
import jalvazo.app.lambda.NLFXLambdaDialog;
import jalvazo.app.license.NLFXLicenseChecker;
import jalvazo.app.project.viewer.modeler.adsorption.AdsorbateType;
import jalvazo.app.proxy.NLFXProxyDialog;
import jalvazo.app.setting.advancephase.APFXPathDialog;
import jalvazo.app.setting.julia.JLFXPathDialog;
import jalvazo.app.setting.lammps.LMFXPathDialog;
import jalvazo.app.setting.neuralmd.NMDFXPathDialog;
import jalvazo.app.setting.python.PyFXPathDialog;
import jalvazo.app.setting.qe.QEFXPathDialog;
import jalvazo.app.ssh.NLFXSSHDialog;
import jalvazo.app.texteditor.NLFXTextEditorSettingDialog;
import jalvazo.app.upgrade.UpgradeChecker;
import jalvazo.app.upgrade.VersionStatus;
import jalvazo.com.env.Environments;
import jalvazo.com.exabyte.Exabyte;
import jalvazo.com.file.FileTools;
import jalvazo.com.keys.KeyNames;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.com.svg.SVGLibrary.SVGData;
import jalvazo.input.lammps.gnn.CHGNetModelType;
import jalvazo.input.lammps.gnn.M3GNetModelType;
import jalvazo.pseudo.qe.QEPseudoLibrary;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

public class NLFXTopMenuController extends NLFXAppController {

	/**
	 * Style set on the top menu itself, while the graphic gets its own style and classes below.
	 */
	private static final String TOPMENU_STYLE = "-fx-base: lightslategray";

	/**
	 * Size handed to SVGLibrary for the arrow icon inside the top menu graphic.
	 */
	private static final double TOPMENU_GRAPHIC_SIZE = 16.0;

	/**
	 * Preferred width of the StackPane that wraps the arrow icon; the top menu has no text, so
	 * this pane sets its visible width.
	 */
	private static final double TOPMENU_GRAPHIC_WIDTH = 64.0;

	/**
	 * Style class passed to SVGLibrary for the arrow icon itself.
	 */
	private static final String TOPMENU_GRAPHIC_CLASS1 = "picblack-button";

	/**
	 * Style class added to the wrapping StackPane, not to the icon.
	 */
	private static final String TOPMENU_GRAPHIC_CLASS2 = "pictured-button";

	private static final String TOPMENU_GRAPHIC_STYLE = "-fx-background-radius: 1.0em";

	@FXML
	private Menu topMenu;

	@FXML
	private MenuItem aboutMItem;

	@FXML
	private MenuItem licenseMItem;

	@FXML
	private Menu docMenu;

	@FXML
	private MenuItem docEnMItem;

	@FXML
	private MenuItem docJpMItem;

	@FXML
	private Menu apMenu;

	@FXML
	private MenuItem apMItem;

	@FXML
	private MenuItem asMItem;

	@FXML
	private MenuItem nanolaboMItem;

	@FXML
	private MenuItem nanolaboPdfMItem;

	@FXML
	private MenuItem neuralmdPdfMItem;

	@FXML
	private MenuItem neuralmdFfdbMItem;

	@FXML
	private MenuItem qeMItem;

	@FXML
	private MenuItem qePseudoMItem;

	@FXML
	private MenuItem qeManPwMItem;

	@FXML
	private MenuItem qeManPPMItem;

	@FXML
	private MenuItem qeManDosMItem;

	@FXML
	private MenuItem qeManProjMItem;

	@FXML
	private MenuItem qeManBandMItem;

	@FXML
	private MenuItem qeManCPMItem;

	@FXML
	private MenuItem qeManTurboLanMItem;

	@FXML
	private MenuItem qeManTurboEelsMItem;

	@FXML
	private MenuItem qeManTurboSpecMItem;

	@FXML
	private MenuItem qeManPhMItem;

	@FXML
	private MenuItem qeManQ2rMItem;

	@FXML
	private MenuItem qeManDynmatMItem;

	@FXML
	private MenuItem qeManMatdynMItem;

	@FXML
	private MenuItem qeManNebMItem;

	@FXML
	private MenuItem lmMItem;

	@FXML
	private MenuItem lmManMItem;

	@FXML
	private MenuItem tb3MItem;

	@FXML
	private MenuItem tb3ManMItem;

	@FXML
	private MenuItem matlantisMItem;

	@FXML
	private Menu propMenu;

	@FXML
	private MenuItem javavmMItem;

	@FXML
	private MenuItem pythonMItem;

	@FXML
	private MenuItem juliaMItem;

	@FXML
	private MenuItem jupyterMItem;

	@FXML
	private MenuItem textEditorMItem;

	@FXML
	private MenuItem apSetMItem;

	@FXML
	private MenuItem nmdSetMItem;

	@FXML
	private MenuItem qeSetMItem;

	@FXML
	private MenuItem lmSetMItem;

	@FXML
	private MenuItem jobMItem;

	@FXML
	private Menu networkMenu;

	@FXML
	private MenuItem sshMItem;

	@FXML
	private MenuItem lambdaMItem;

	@FXML
	private MenuItem proxyMItem;

	@FXML
	private MenuItem curlMItem;

	@FXML
	private MenuItem clusterMItem;

	@FXML
	private Menu importMenu;

	@FXML
	private MenuItem pseudopotMItem;

	@FXML
	private MenuItem deletePseudoMItem;

	@FXML
	private MenuItem adsorbateMItem;

	@FXML
	private MenuItem deleteAdsMItem;

	@FXML
	private MenuItem m3gnetModelMItem;

	@FXML
	private MenuItem deleteM3GMItem;

	@FXML
	private MenuItem chgnetModelMItem;

	@FXML
	private MenuItem deleteCHGMItem;

	@FXML
	private MenuItem fullScrMItem;

	@FXML
	private MenuItem quitMItem;

	/**
	 * Holds the Jupyter dialog only while its showAndSetProperties call is running; it is null
	 * before and after, and the jupyterMItem handler reads it to avoid opening a second one.
	 */
	private NLFXJupyterSettingDialog jupyterSettingDialog;

	/**
	 * Passes the main controller to the superclass, which stores it as mainController; every
	 * handler below calls through it to show web pages, build dialogs or reach the stage.
	 */
	public NLFXTopMenuController(NLFXMainController mainController) {
		super(mainController);

		this.jupyterSettingDialog = null;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.setupTopMenu();
		this.setupMenuItems();
	}

	/**
	 * Returns the injected top menu, which is null when the layout has none.
	 */
	protected Menu getMenu() {
		return this.topMenu;
	}

	/**
	 * Clears the top menu's items, then returns a new "NanoLabo" menu holding the about and
	 * license items, followed by each injected menu among documents, properties, network and
	 * import, in that order. For example, with the network menu absent the array holds four menus.
	 */
	protected Menu[] extractMenusForMac() {
		if (this.topMenu != null) {
			this.topMenu.getItems().clear();
		}

		List<Menu> menus = new ArrayList<Menu>();

		Menu nanolaboMenu = new Menu("NanoLabo");
		if (this.aboutMItem != null) {
			nanolaboMenu.getItems().add(this.aboutMItem);
		}
		if (this.licenseMItem != null) {
			nanolaboMenu.getItems().add(this.licenseMItem);
		}
		menus.add(nanolaboMenu);

		if (this.docMenu != null) {
			menus.add(this.docMenu);
		}
		if (this.propMenu != null) {
			menus.add(this.propMenu);
		}
		if (this.networkMenu != null) {
			menus.add(this.networkMenu);
		}
		if (this.importMenu != null) {
			menus.add(this.importMenu);
		}

		// Sizing the array to the list gives exactly one slot per collected menu.
		return menus.toArray(new Menu[menus.size()]);
	}

	/**
	 * Shows the top menu as a graphic only, with its text blanked.
	 */
	private void setupTopMenu() {
		if (this.topMenu == null) {
			return;
		}

		this.topMenu.setText("");
		this.topMenu.setStyle(TOPMENU_STYLE);
		this.topMenu.setGraphic(this.getTopMenuGraphic(false));

		// Each time the menu opens or closes, a new graphic replaces the old one, so the arrow
		// points down while the menu is showing and right while it is hidden.
		this.topMenu.showingProperty().addListener($ -> {
			this.topMenu.setGraphic(this.getTopMenuGraphic(this.topMenu.isShowing()));
		});
	}

	/**
	 * Builds a fresh StackPane per call; if SVGLibrary returns null for the icon, the pane is
	 * returned empty but still keeps its width and style.
	 */
	private Node getTopMenuGraphic(boolean showing) {
		StackPane stackPane = new StackPane();
		stackPane.setPrefWidth(TOPMENU_GRAPHIC_WIDTH);
		stackPane.setStyle(TOPMENU_GRAPHIC_STYLE);
		stackPane.getStyleClass().add(TOPMENU_GRAPHIC_CLASS2);

		Node graphic = null;
		if (showing) {
			graphic = SVGLibrary.getGraphic(SVGData.VECTOR_DOWN, TOPMENU_GRAPHIC_SIZE, null, TOPMENU_GRAPHIC_CLASS1);
		} else {
			graphic = SVGLibrary.getGraphic(SVGData.VECTOR_RIGHT, TOPMENU_GRAPHIC_SIZE, null, TOPMENU_GRAPHIC_CLASS1);
		}

		if (graphic != null) {
			stackPane.getChildren().add(graphic);
		}

		return stackPane;
	}

	/**
	 * Setup order matters where items are removed. setupNetworkMenu runs before the SSH, Lambda,
	 * proxy, curl and cluster items get handlers, and those handlers are still attached even when
	 * their menu has just been detached.
	 */
	private void setupMenuItems() {
		this.setupAboutMenuItem();
		this.setupLicenseMenuItem();
		this.setupDocMenuItem();
		this.setupAdvancePhaseMenuItem();
		this.setupAdvanceNanoLaboMenuItem();
		this.setupQuantumEspressoMenuItem();
		this.setupLammpsMenuItem();
		this.setupThreeBodyTBMenuItem();
		this.setupMatlantisMenuItem();
		this.setupPropertiesMenuItem();
		this.setupJobMenuItem();
		this.setupNetworkMenu();
		this.setupSshMenuItem();
		this.setupLambdaMenuItem();
		this.setupProxyMenuItem();
		this.setupCurlMenuItem();
		this.setupClusterMenuItem();

		this.setupPseudopotMenuItem();
		this.setupAdsorbateMenuItem();
		this.setupM3GNetModelMenuItem();
		this.setupCHGNetModelMenuItem();

		this.setupDeletePseudoMenuItem();
		this.setupDeleteAdsMenuItem();
		this.setupDeleteM3GMenuItem();
		this.setupDeleteCHGMenuItem();

		this.setupFullScreenMenuItem();
		this.setupQuitMenuItem();
	}

	private void setupAboutMenuItem() {
		if (this.aboutMItem != null) {
			this.aboutMItem.setOnAction(event -> {
				NLFXAboutDialog dialog = new NLFXAboutDialog();
				dialog.showAndWait();
			});
		}
	}

	/**
	 * The license check is delegated to the singleton NLFXLicenseChecker bound to the main
	 * controller; nothing else here depends on its result.
	 */
	private void setupLicenseMenuItem() {
		if (this.licenseMItem != null) {
			this.licenseMItem.setOnAction(event -> NLFXLicenseChecker.getInstance(this.mainController).checkLicense());
		}
	}

	/**
	 * Under a Japanese environment, the menu holding the English item is emptied and refilled with
	 * the Japanese item first and the English item second. Any other items that menu held are
	 * dropped.
	 */
	private void setupDocMenuItem() {
		if (this.docEnMItem != null && this.docJpMItem != null && Environments.isJapanese()) {
			Menu menu = this.docEnMItem.getParentMenu();
			if (menu != null) {
				menu.getItems().clear();
				menu.getItems().add(this.docJpMItem);
				menu.getItems().add(this.docEnMItem);
			}
		}

		if (this.docEnMItem != null) {
			this.docEnMItem.setOnAction(event -> {
				// The flag is read at click time, not at setup, so a version status that changes
				// later is still honoured.
				boolean latest = this.usingLatestDocument();
				this.mainController.showWebPage(Environments.getWebsites().getDocumentsWebsiteEN(latest));
			});
		}

		if (this.docJpMItem != null) {
			this.docJpMItem.setOnAction(event -> {
				boolean latest = this.usingLatestDocument();
				this.mainController.showWebPage(Environments.getWebsites().getDocumentsWebsiteJP(latest));
			});
		}
	}

	/**
	 * Returns true only when the upgrade checker's status is neither LATEST nor OLDER. For
	 * example, LATEST gives false, and any third status value gives true; the result selects which
	 * documents URL is opened.
	 */
	private boolean usingLatestDocument() {
		VersionStatus versionStatus = UpgradeChecker.getInstance().getVersionStatus();
		return versionStatus != VersionStatus.LATEST && versionStatus != VersionStatus.OLDER;
	}

	/**
	 * When AdvancePHASE is not used, the whole apMenu is detached from its parent menu instead of
	 * being disabled; a menu with no parent menu is left in place.
	 */
	private void setupAdvancePhaseMenuItem() {
		if (Environments.getAdvanceSoft().useAdvancePHASE()) {
			if (this.apMItem != null) {
				this.apMItem.setOnAction(event -> this.mainController.showWebPage(Environments.getWebsites().getAdvancePhaseWebsite()));
			}
		} else if (this.apMenu != null) {
			Menu parent = this.apMenu.getParentMenu();
			if (parent != null) {
				parent.getItems().remove(this.apMenu);
			}
		}
	}

	/**
	 * The product page and both PDF items choose JP or EN URLs by locale once at setup, while the
	 * force-field database and company site items use the same URL for every locale.
	 */
	private void setupAdvanceNanoLaboMenuItem() {
		if (Environments.isJapanese()) {
			if (this.nanolaboMItem != null) {
				this.nanolaboMItem.setOnAction(event -> this.mainController
						.showWebPage(Environments.getWebsites().getAdvanceNanoLaboWebsiteJP()));
			}
			if (this.nanolaboPdfMItem != null) {
				this.nanolaboPdfMItem.setOnAction(event -> this.mainController
						.showWebPage(Environments.getWebsites().getAdvanceNanoLaboPdfWebsiteJP()));
			}
			if (this.neuralmdPdfMItem != null) {
				this.neuralmdPdfMItem.setOnAction(event -> this.mainController
						.showWebPage(Environments.getWebsites().getAdvanceNeuralMDPdfWebsiteJP()));
			}
		} else {
			if (this.nanolaboMItem != null) {
				this.nanolaboMItem.setOnAction(event -> this.mainController
						.showWebPage(Environments.getWebsites().getAdvanceNanoLaboWebsiteEN()));
			}
			if (this.nanolaboPdfMItem != null) {
				this.nanolaboPdfMItem.setOnAction(event -> this.mainController
						.showWebPage(Environments.getWebsites().getAdvanceNanoLaboPdfWebsiteEN()));
			}
			if (this.neuralmdPdfMItem != null) {
				this.neuralmdPdfMItem.setOnAction(event -> this.mainController
						.showWebPage(Environments.getWebsites().getAdvanceNeuralMDPdfWebsiteEN()));
			}
		}

		if (this.neuralmdFfdbMItem != null) {
			this.neuralmdFfdbMItem.setOnAction(event -> this.mainController
					.showWebPage(Environments.getWebsites().getAdvanceNeuralMDFfdbWebsite()));
		}

		if (this.asMItem != null) {
			this.asMItem.setOnAction(event -> this.mainController
					.showWebPage(Environments.getWebsites().getAdvanceSoftWebsite()));
		}
	}

	/**
	 * Each Quantum ESPRESSO item opens one fixed page from Environments.getWebsites(); the URL is
	 * looked up when the item is clicked, not when the handler is attached.
	 */
	private void setupQuantumEspressoMenuItem() {
		if (this.qeMItem != null) {
			this.qeMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getEspressoWebsite()));
		}

		if (this.qePseudoMItem != null) {
			this.qePseudoMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getPseudoWebsite()));
		}

		if (this.qeManPwMItem != null) {
			this.qeManPwMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManPwscfWebsite()));
		}

		if (this.qeManPPMItem != null) {
			this.qeManPPMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManPPWebsite()));
		}

		if (this.qeManDosMItem != null) {
			this.qeManDosMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManDosWebsite()));
		}

		if (this.qeManProjMItem != null) {
			this.qeManProjMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManProjwfcWebsite()));
		}

		if (this.qeManBandMItem != null) {
			this.qeManBandMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManBandsWebsite()));
		}

		if (this.qeManCPMItem != null) {
			this.qeManCPMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManCPWebSite()));
		}

		if (this.qeManTurboLanMItem != null) {
			this.qeManTurboLanMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManTurboLanczosWebsite()));
		}

		if (this.qeManTurboEelsMItem != null) {
			this.qeManTurboEelsMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManTurboEelsWebsite()));
		}

		if (this.qeManTurboSpecMItem != null) {
			this.qeManTurboSpecMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManTurboSpectrumWebsite()));
		}

		if (this.qeManPhMItem != null) {
			this.qeManPhMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManPhWebsite()));
		}

		if (this.qeManQ2rMItem != null) {
			this.qeManQ2rMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManQ2rWebsite()));
		}

		if (this.qeManDynmatMItem != null) {
			this.qeManDynmatMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManDynmatWebsite()));
		}

		if (this.qeManMatdynMItem != null) {
			this.qeManMatdynMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManMatdynWebsite()));
		}

		if (this.qeManNebMItem != null) {
			this.qeManNebMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManNebWebsite()));
		}
	}

	private void setupLammpsMenuItem() {
		if (this.lmMItem != null) {
			this.lmMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getLammpsWebsite()));
		}

		if (this.lmManMItem != null) {
			this.lmManMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManLammpsWebsite()));
		}
	}

	private void setupThreeBodyTBMenuItem() {
		if (this.tb3MItem != null) {
			this.tb3MItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getThreeBodyTBWebsite()));
		}

		if (this.tb3ManMItem != null) {
			this.tb3ManMItem.setOnAction(
					event -> this.mainController.showWebPage(Environments.getWebsites().getManThreeBodyTBWebsite()));
		}
	}

	/**
	 * The locale is checked once here, so the chosen Matlantis URL stays fixed for the life of
	 * this controller.
	 */
	private void setupMatlantisMenuItem() {
		if (this.matlantisMItem != null) {
			if (Environments.isJapanese()) {
				this.matlantisMItem.setOnAction(event -> this.mainController
						.showWebPage(Environments.getWebsites().getMatlantisWebsiteJP()));
			} else {
				this.matlantisMItem.setOnAction(event -> this.mainController
						.showWebPage(Environments.getWebsites().getMatlantisWebsiteEN()));
			}
		}
	}

	/**
	 * Each settings item builds a new dialog per click and calls showAndSetProperties on it. Only
	 * the Jupyter item keeps its dialog in a field, and the AdvancePHASE and NeuralMD path items
	 * are removed from their parent menu on macOS.
	 */
	private void setupPropertiesMenuItem() {
		if (this.javavmMItem != null) {
			this.javavmMItem.setOnAction(event -> {
				NLFXJavaVMSettingDialog dialog = new NLFXJavaVMSettingDialog(this.mainController);
				dialog.showAndSetProperties();
			});
		}

		if (this.pythonMItem != null) {
			this.pythonMItem.setOnAction(event -> {
				PyFXPathDialog dialog = new PyFXPathDialog(this.mainController);
				dialog.showAndSetProperties();
			});
		}

		if (this.juliaMItem != null) {
			this.juliaMItem.setOnAction(event -> {
				JLFXPathDialog dialog = new JLFXPathDialog(this.mainController);
				dialog.showAndSetProperties();
			});
		}

		if (this.jupyterMItem != null) {
			this.jupyterMItem.setOnAction(event -> {
				// only one Jupyter setting dialog at a time
				if (this.jupyterSettingDialog == null || !this.jupyterSettingDialog.isShowing()) {
					// The field is set before the show call and cleared after it returns, so the
					// guard above sees a showing dialog only during that call.
					this.jupyterSettingDialog = new NLFXJupyterSettingDialog(this.mainController);
					this.jupyterSettingDialog.showAndSetProperties();
					this.jupyterSettingDialog = null;
				}
			});
		}

		if (this.textEditorMItem != null) {
			this.textEditorMItem
					.setOnAction(event -> {
						NLFXTextEditorSettingDialog dialog = new NLFXTextEditorSettingDialog(this.mainController);
						dialog.showAndSetProperties();
					});
		}

		if (this.apSetMItem != null) {
			if (!Environments.isMac()) {
				this.apSetMItem.setOnAction(event -> {
					APFXPathDialog dialog = new APFXPathDialog(this.mainController);
					dialog.showAndSetProperties();
				});
			} else {
				Menu parent = this.apSetMItem.getParentMenu();
				if (parent != null) {
					parent.getItems().remove(this.apSetMItem);
				}
			}
		}

		if (this.nmdSetMItem != null) {
			if (!Environments.isMac()) {
				this.nmdSetMItem.setOnAction(event -> {
					NMDFXPathDialog dialog = new NMDFXPathDialog(this.mainController);
					dialog.showAndSetProperties();
				});
			} else {
				Menu parent = this.nmdSetMItem.getParentMenu();
				if (parent != null) {
					parent.getItems().remove(this.nmdSetMItem);
				}
			}
		}

		if (this.qeSetMItem != null) {
			this.qeSetMItem.setOnAction(event -> {
				QEFXPathDialog dialog = new QEFXPathDialog(this.mainController);
				dialog.showAndSetProperties();
			});
		}

		if (this.lmSetMItem != null) {
			this.lmSetMItem.setOnAction(event -> {
				LMFXPathDialog dialog = new LMFXPathDialog(this.mainController);
				dialog.showAndSetProperties();
			});
		}
	}

	/**
	 * The job item works only on Linux; on other systems it is removed from its parent menu.
	 */
	private void setupJobMenuItem() {
		if (Environments.isLinux()) {
			if (this.jobMItem != null) {
				this.jobMItem.setOnAction(event -> {
					NLFXSSHDialog dialog = new NLFXSSHDialog(this.mainController, true);
					dialog.show();
				});
			}
		} else if (this.jobMItem != null) {
			Menu parent = this.jobMItem.getParentMenu();
			if (parent != null) {
				parent.getItems().remove(this.jobMItem);
			}
		}
	}

	/**
	 * The network menu is detached exactly when Exabyte is activated, which is the opposite of the
	 * cluster item below, which is kept only when Exabyte is activated.
	 */
	private void setupNetworkMenu() {
		if (Exabyte.getInstance().isActivated() && this.networkMenu != null) {
			Menu parent = this.networkMenu.getParentMenu();
			if (parent != null) {
				parent.getItems().remove(this.networkMenu);
			}
		}
	}

	private void setupSshMenuItem() {
		if (this.sshMItem != null) {
			this.sshMItem.setOnAction(event -> {
				NLFXSSHDialog dialog = new NLFXSSHDialog(this.mainController);
				dialog.show();
			});
		}
	}

	private void setupLambdaMenuItem() {
		if (this.lambdaMItem != null) {
			this.lambdaMItem.setOnAction(event -> {
				NLFXLambdaDialog dialog = new NLFXLambdaDialog(this.mainController);
				dialog.showAndSetProperties();
			});
		}
	}

	private void setupProxyMenuItem() {
		if (this.proxyMItem != null) {
			this.proxyMItem.setOnAction(event -> {
				NLFXProxyDialog dialog = new NLFXProxyDialog();
				dialog.showAndSetProperties();
			});
		}
	}

	private void setupCurlMenuItem() {
		if (this.curlMItem != null) {
			this.curlMItem.setOnAction(event -> {
				NLFXCurlDialog dialog = new NLFXCurlDialog(this.mainController);
				dialog.showAndSetProperties();
			});
		}
	}

	/**
	 * When Exabyte is active the cluster dialog is shown through showAndRestart; otherwise the
	 * item is removed from its parent menu.
	 */
	private void setupClusterMenuItem() {
		if (Exabyte.getInstance().isActivated()) {
			if (this.clusterMItem != null) {
				this.clusterMItem.setOnAction(event -> {
					NLFXExabyteClusterDialog dialog = new NLFXExabyteClusterDialog(this.mainController);
					dialog.showAndRestart();
				});
			}
		} else {
			Menu parent = this.clusterMItem.getParentMenu();
			if (parent != null) {
				parent.getItems().remove(this.clusterMItem);
			}
		}
	}

	/**
	 * After the chosen UPF files are copied into the pseudopotentials folder, the callback reloads
	 * QEPseudoLibrary so the new files are picked up.
	 */
	private void setupPseudopotMenuItem() {
		if (this.pseudopotMItem != null) {
			this.pseudopotMItem.setOnAction(event -> this.importFiles(Environments.getFilePaths().getPseudosPath(),
					"Import Pseudopotentials of Quantum ESPRESSO",
					new ExtensionFilter("Pseudopotential (*.UPF)", "*.UPF"),
					() -> QEPseudoLibrary.getInstance().reload()));
		}
	}

	private void setupAdsorbateMenuItem() {
		if (this.adsorbateMItem != null) {
			// The warning is shown modally before the chooser opens, so the XYZ conventions are
			// always displayed on every import attempt, even when the user then cancels the
			// chooser.
			this.adsorbateMItem.setOnAction(event -> {
				Alert alert = new Alert(Alert.AlertType.WARNING);
				NLFXMain.initializeStyleSheets(alert);
				NLFXMain.initializeDialogOwner(alert);
				alert.setHeaderText(new StringBuilder()
						.append("You have to define adsorbate molecule as the followings:")
						.append(System.lineSeparator())
						.append(" - Geometry of molecule is written by XYZ file format.")
						.append(System.lineSeparator())
						.append(" - Molecule is adsorbed on surface at the first atom written in XYZ file.")
						.append(System.lineSeparator())
						.append(" - Z-axis is orthogonal to surface of slab.")
						.toString());
				alert.showAndWait();

				// No callback is passed, so nothing is reloaded after adsorbate files are copied.
				this.importFiles(AdsorbateType.getAdditionalDirectory(), "Import Adsorbate molecules for Modeler",
						new ExtensionFilter("XYZ format (*.xyz)", "*.xyz"), null);
			});
		}
	}

	/**
	 * M3GNet models are imported as a whole directory, while CHGNet models below are imported as
	 * single files.
	 */
	private void setupM3GNetModelMenuItem() {
		if (this.m3gnetModelMItem != null) {
			this.m3gnetModelMItem.setOnAction(event -> this.importDirectory(M3GNetModelType.getAdditionalDirectory(),
					"Import M3GNet model", () -> M3GNetModelType.updateAdditionalModelTypes()));
		}
	}

	private void setupCHGNetModelMenuItem() {
		if (this.chgnetModelMItem != null) {
			this.chgnetModelMItem.setOnAction(
					event -> this.importFiles(CHGNetModelType.getAdditionalDirectory(), "Import CHGNet model",
							new ExtensionFilter("PyTorch model (*.pt, *.pth, *.tar)", "*.pt", "*.pth", "*.tar"),
							() -> CHGNetModelType.updateAdditionalModelTypes()));
		}
	}

	private void setupDeletePseudoMenuItem() {
		if (this.deletePseudoMItem != null) {
			this.deletePseudoMItem.setOnAction(event -> this.deleteFiles(Environments.getFilePaths().getPseudosPath(),
					"Delete Pseudopotentials of Quantum ESPRESSO",
					new ExtensionFilter("Pseudopotential (*.UPF)", "*.UPF"),
					() -> QEPseudoLibrary.getInstance().reload()));
		}
	}

	private void setupDeleteAdsMenuItem() {
		if (this.deleteAdsMItem != null) {
			this.deleteAdsMItem
					.setOnAction(
							event -> this.deleteFiles(AdsorbateType.getAdditionalDirectory(),
									"Delete Adsorbate molecules of Modeler",
									new ExtensionFilter("XYZ format (*.xyz)", "*.xyz"), null));
		}
	}

	private void setupDeleteM3GMenuItem() {
		if (this.deleteM3GMItem != null) {
			this.deleteM3GMItem.setOnAction(event -> this.deleteDirectory(M3GNetModelType.getAdditionalDirectory(),
					"Delete M3GNet model", () -> M3GNetModelType.updateAdditionalModelTypes()));
		}
	}

	private void setupDeleteCHGMenuItem() {
		if (this.deleteCHGMItem != null) {
			this.deleteCHGMItem
					.setOnAction(
							event -> this.deleteFiles(CHGNetModelType.getAdditionalDirectory(),
									"Delete CHGNet model",
									new ExtensionFilter("PyTorch model (*.pt, *.pth, *.tar)", "*.pt", "*.pth", "*.tar"),
									() -> CHGNetModelType.updateAdditionalModelTypes()));
		}
	}

	/**
	 * Trims the path and does nothing when it is null or blank; for example "  " trims to "" and
	 * returns. Otherwise it delegates to the File overload.
	 */
	private void importFiles(String dirPath, String title, ExtensionFilter extensionFilter, Runnable onFilesCopied) {
		dirPath = dirPath == null ? null : dirPath.trim();
		if (dirPath == null || dirPath.isEmpty()) {
			return;
		}

		this.importFiles(new File(dirPath), title, extensionFilter, onFilesCopied);
	}

	/**
	 * Stops when the target is not an existing directory; an exception from the check, such as a
	 * SecurityException from isDirectory, is printed and also stops the import.
	 */
	private void importFiles(File directory, String title, ExtensionFilter extensionFilter, Runnable onFilesCopied) {
		try {
			if (directory == null || !directory.isDirectory()) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Unlike the delete helpers, no initial directory is set, so the chooser opens at its
		// default location.
		FileChooser chooser = new FileChooser();

		if (title != null && !title.isBlank()) {
			chooser.setTitle(title);
		}

		// The given filter is listed first so it is selected by default, followed by an all-files
		// filter whose pattern is "*.*" on macOS and "*" elsewhere.
		chooser.getExtensionFilters().clear();
		if (extensionFilter != null) {
			chooser.getExtensionFilters().add(extensionFilter);
		}
		if (Environments.isMac()) {
			chooser.getExtensionFilters().add(new ExtensionFilter("All file", "*.*"));
		} else {
			chooser.getExtensionFilters().add(new ExtensionFilter("All file", "*"));
		}

		Stage stage = this.mainController.getStage();
		// Without a stage no chooser is shown, and a cancelled chooser returns null; both cases
		// end here without copying.
		List<File> files = stage == null ? null : chooser.showOpenMultipleDialog(stage);
		if (files == null || files.isEmpty()) {
			return;
		}

		// Copying runs on a new thread, so this method returns before the copy ends. The callback
		// runs on that same thread, after every selected file has been copied, not on the JavaFX
		// application thread.
		Thread thread = new Thread(() -> {
			for (File file : files) {
				if (file != null) {
					FileTools.copyFile(file, directory, false);
				}
			}

			if (onFilesCopied != null) {
				onFilesCopied.run();
			}
		});

		thread.start();
	}

	/**
	 * Copies one chosen directory, with its contents, into a same-named subdirectory of the target
	 * directory.
	 */
	private void importDirectory(File directory, String title, Runnable onDirectoryCopied) {
		try {
			if (directory == null || !directory.isDirectory()) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		DirectoryChooser chooser = new DirectoryChooser();

		if (title != null && !title.isBlank()) {
			chooser.setTitle(title);
		}

		Stage stage = this.mainController.getStage();
		File srcDir = stage == null ? null : chooser.showDialog(stage);
		// A chosen file-system root has an empty name, so it is rejected here along with a
		// cancelled chooser.
		String name = srcDir == null ? null : srcDir.getName();
		if (name == null || name.isEmpty()) {
			return;
		}

		// For example, choosing a source folder named "mymodel" gives the destination
		// directory/mymodel.
		File dstDir = new File(directory, name);

		// The copy and the callback run on a new thread, so the menu action returns at once.
		Thread thread = new Thread(() -> {
			FileTools.copyAllFiles(srcDir, dstDir, false);

			if (onDirectoryCopied != null) {
				onDirectoryCopied.run();
			}
		});

		thread.start();
	}

	/**
	 * Same path normalisation as the import overload: null or blank paths do nothing, others
	 * become a File.
	 */
	private void deleteFiles(String dirPath, String title, ExtensionFilter extensionFilter, Runnable onFilesDeleted) {
		dirPath = dirPath == null ? null : dirPath.trim();
		if (dirPath == null || dirPath.isEmpty()) {
			return;
		}

		this.deleteFiles(new File(dirPath), title, extensionFilter, onFilesDeleted);
	}

	/**
	 * The chooser opens in the target directory, but the user can still pick files elsewhere; the
	 * worker thread filters those out by parent directory.
	 */
	private void deleteFiles(File directory, String title, ExtensionFilter extensionFilter, Runnable onFilesDeleted) {
		FileChooser chooser = new FileChooser();

		if (title != null && !title.isBlank()) {
			chooser.setTitle(title);
		}

		if (directory != null) {
			chooser.setInitialDirectory(directory);
		}

		chooser.getExtensionFilters().clear();
		if (extensionFilter != null) {
			chooser.getExtensionFilters().add(extensionFilter);
		}
		if (Environments.isMac()) {
			chooser.getExtensionFilters().add(new ExtensionFilter("All file", "*.*"));
		} else {
			chooser.getExtensionFilters().add(new ExtensionFilter("All file", "*"));
		}

		Stage stage = this.mainController.getStage();
		List<File> files = stage == null ? null : chooser.showOpenMultipleDialog(stage);
		if (files == null || files.isEmpty()) {
			return;
		}

		// The callback runs once after the loop, even when every selected file was skipped or
		// failed to delete.
		Thread thread = new Thread(() -> {
			for (File file : files) {
				if (file == null) {
					continue;
				}

				// only files directly inside the target directory are deleted
				File directory_ = file.getParentFile();
				// With a null target only files whose parent is also null pass; otherwise
				// File.equals compares the parent's path with the target's.
				if (directory == null ? directory != directory_ : !directory.equals(directory_)) {
					continue;
				}

				try {
					// File.delete reports failure through its return value, which is ignored, so a
					// file that cannot be removed is left in place and the loop moves on.
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (onFilesDeleted != null) {
				onFilesDeleted.run();
			}
		});

		thread.start();
	}

	/**
	 * Deletes one directory that the user picks from directly inside the target directory,
	 * together with a sibling archive of the same name.
	 */
	private void deleteDirectory(File directory, String title, Runnable onDirectoryDeleted) {
		try {
			if (directory == null || !directory.isDirectory()) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		DirectoryChooser chooser = new DirectoryChooser();

		if (title != null && !title.isBlank()) {
			chooser.setTitle(title);
		}

		if (directory != null) {
			chooser.setInitialDirectory(directory);
		}

		Stage stage = this.mainController.getStage();
		// Without a stage no chooser is shown, so dir stays null and the method returns below.
		File dir = stage == null ? null : chooser.showDialog(stage);
		// only a directory directly inside the target directory is deleted
		if (dir == null || !directory.equals(dir.getParentFile())) {
			return;
		}

		Thread thread = new Thread(() -> {
			// The archive path is the directory's absolute path plus ".zip"; for example
			// .../mymodel gives .../mymodel.zip next to it.
			File zipFile = new File(dir.getAbsolutePath() + ".zip");
			try {
				// Only the directory's immediate entries are passed to File.delete, each inside
				// its own try, so one failing entry does not stop the others.
				for (File file : dir.listFiles()) {
					try {
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				dir.delete();

				// also remove the zipped copy of the directory, if any
				if (zipFile != null && zipFile.isFile()) {
					zipFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The callback runs after the deletion attempt even if an exception was caught above.
			if (onDirectoryDeleted != null) {
				onDirectoryDeleted.run();
			}
		});

		thread.start();
	}

	/**
	 * The handler toggles from the stage's current state; with no stage it asks for full screen.
	 */
	private void setupFullScreenMenuItem() {
		if (this.fullScrMItem != null) {
			this.fullScrMItem.setOnAction(event -> {
				Stage stage = this.getStage();
				if (stage != null && stage.isFullScreen()) {
					this.setFullScreen(false);
				} else {
					this.setFullScreen(true);
				}
			});

			if (this.topMenu != null) {
				// This second showing listener refreshes the item's label each time the top menu
				// opens or closes, so the text matches the stage's full-screen state at that
				// moment.
				this.topMenu.showingProperty().addListener($ -> {
					Stage stage = this.getStage();
					if (stage != null && stage.isFullScreen()) {
						this.fullScrMItem.setText("Exit full screen");
					} else {
						this.fullScrMItem.setText("Full screen");
					}
				});
			}
		}
	}

	private void setupQuitMenuItem() {
		if (this.quitMItem != null) {
			// The label shows the Q shortcut as formatted by KeyNames.getShortcut, so it matches
			// the platform's modifier naming.
			this.quitMItem.setText("Quit [" + KeyNames.getShortcut(KeyCode.Q) + "]");

			// Quitting is delegated to the inherited quitSystem method.
			this.quitMItem.setOnAction(event -> this.quitSystem());
		}
	}
}
