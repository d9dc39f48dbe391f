/*
 * Drives one collapsible pane that edits a single random-geometry set inside the neural MD dataset
 * viewer. The pane ties training and testing check boxes, a method combo, count and shift-length
 * fields, and buttons that open, run or show linked calculation tabs to a RandomGeometry and its
 * NMDProjectRandomGeometry settings. FXML injection fills the fields, initialize wires each
 * control and registers a resident action with the dataset controller, and setRandomGeometry binds
 * a model and pushes its values into the controls. The statusOf methods recolor controls with
 * inline red styles while a step is unfinished. Generation runs on a new thread behind a progress
 * dialog and hands UI updates back through Platform.runLater.
 */
package jalvazo.app.grand.neuralmd.viewer.dataset;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMain;
import jalvazo.app.grand.neuralmd.CalculationsStatus;
import jalvazo.app.grand.neuralmd.TabsOperator;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.fx.FXBufferedThread;
import jalvazo.com.math.Calculator;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.str.SmartFromatter;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.com.svg.SVGLibrary.SVGData;
import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.QEInputCopier;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;
import jalvazo.project.grand.neuralmd.RandomGeometryMethod;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.qe.QEProject;
import jalvazo.run.RunningManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Controller for one random-geometry entry of the dataset viewer. The viewer creates it and plugs
 * in reorder and remove behaviour through the protected setters, because the controller itself
 * cannot move or delete its pane.
 */
public final class NMDFXRandomGeometryController extends NLFXAppController {

    /**
     * Size handed to SVGLibrary for the minus icon on the remove button, together with the style
     * class that is also added to that button.
     */
    private static final double CTRL_GRAPHIC_SIZE = 16;

    private static final String CTRL_GRAPHIC_CLASS = "piclight-button";

    /**
     * Size of the icons on operation and calculator buttons, and the left margin that
     * updateOperationButton puts around the icon inside its wrapping BorderPane.
     */
    private static final double OPRT_GRAPHIC_SIZE = 15;

    private static final double OPRT_GRAPHIC_INSET = 25;

    private static final String OPRT_GRAPHIC_CLASS = "operation-button";

    /**
     * Inline error styles. The -fx-base variants tint a whole control (text fields, check boxes),
     * while the operation variant colors both the icon fill and the button text, so one string
     * serves the button and its SVG graphic.
     */
    private static final String ERROR_STYLE_CTRL = "-fx-base: red";

    private static final String ERROR_STYLE_OPRT = "-fx-fill: derive(red, -5.0%); -fx-text-fill: derive(red, -5.0%)";

    private static final String ERROR_STYLE_CHECK = "-fx-base: derive(red, 75.0%)";

    private static final String ERROR_STYLE_LABEL = "-fx-text-fill: derive(red, -5.0%)";

    /**
     * Font size for calculator buttons whose text is long. The static block picks it once per OS,
     * 0.75em on Linux and 0.833333em elsewhere, and updateCalculatorButton appends it to the
     * button style.
     */
    private static String SMALL_TEXT_STYLE = null;
    static {
        if (Environments.isLinux()) {
            SMALL_TEXT_STYLE = "-fx-font-size: 0.75em";
        } else {
            SMALL_TEXT_STYLE = "-fx-font-size: 0.833333em";
        }
    }

    /**
     * Geometry of the title graphic: a 20 by 20 box holding a 4-wide bar at each side, with 5 left
     * margin on the first bar, 3 right margin on the last, and 2 above and below both.
     */
    private static final double TITLE_GRAPHIC_HEIGHT = 20;

    private static final double TITLE_GRAPHIC_WIDTH = 4;

    private static final double TITLE_GRAPHIC_INSET1 = 5;

    private static final double TITLE_GRAPHIC_INSET2 = 3;

    private static final double TITLE_GRAPHIC_INSET3 = 2;

    /**
     * Bar colors in the title graphic: blue for the training bar when the set trains, green for
     * the testing bar when it tests, and gray for a bar whose role is off.
     */
    private static final String TRAINING_STYLE = "-fx-background-color: royalblue";

    private static final String TESTING_STYLE = "-fx-background-color: derive(limegreen, -15.0%)";

    private static final String INACTIVE_STYLE = "-fx-background-color: derive(slategray, 25.0%)";

    /**
     * Delay given to the FXBufferedThread that queues generate requests when it is created.
     */
    private static final long SLEEP_GENERATE_TIME = 400;

    /**
     * Owner of this pane. It supplies the main controller and the NMD project, and it keeps the
     * resident action that initialize registers and the remove button unregisters.
     */
    private NMDFXDatasetViewerController datasetController;

    private NMDProject nmdProject;

    /**
     * Model edited by this pane. It stays null until setRandomGeometry is called, and most update
     * and statusOf methods return early while it is null, so the controls keep their FXML
     * defaults.
     */
    private RandomGeometry randomGeometry;

    /**
     * Callbacks from the owner for the Bring Up and Bring Down menu items and for the remove
     * button. Each may stay null, and the code checks for that before calling it.
     */
    private EventHandler<ActionEvent> onBroughtUp;
    private EventHandler<ActionEvent> onBroughtDown;
    private EventHandler<ActionEvent> onRemoved;

    /**
     * Created on the first generate request and reused after that, so later presses go through the
     * same queue.
     */
    private FXBufferedThread generateThread;

    @FXML
    private TitledPane randomPane;

    @FXML
    private Button removeButton;

    @FXML
    private CheckBox trainingCheck;

    @FXML
    private Label trainingLabel;

    @FXML
    private CheckBox testingCheck;

    @FXML
    private Label testingLabel;

    @FXML
    private ComboBox<RandomGeometryMethod> methodCombo;

    @FXML
    private Label numGeomsLabel;

    @FXML
    private TextField numGeomsField;

    /**
     * numGeomsPane and the other GridPane rows below are not fixed in the layout.
     * statusOfMethodCombo attaches and detaches them from generateVBox and qeVBox according to the
     * chosen method.
     */
    @FXML
    private GridPane numGeomsPane;

    @FXML
    private TextField shiftLengthField;

    @FXML
    private GridPane shiftLengthPane;

    @FXML
    private Button mdCalcButton;

    @FXML
    private GridPane mdCalcPane;

    @FXML
    private Button mcCalcButton;

    @FXML
    private GridPane mcCalcPane;

    @FXML
    private Button slhmcCalcButton;

    @FXML
    private GridPane slhmcCalcPane;

    @FXML
    private VBox generateVBox;

    @FXML
    private GridPane generateButtonPane;

    @FXML
    private Button generateButton;

    @FXML
    private Button slhmcRunButton;

    @FXML
    private Button slhmcResultButton;

    @FXML
    private GridPane slhmcControlPane;

    @FXML
    private Button qeRunButton;

    @FXML
    private Button qeResultButton;

    @FXML
    private GridPane qeControlPane;

    /**
     * Replaces qeControlPane inside qeVBox when the method is SLHMC.
     */
    @FXML
    private GridPane qeSlhmcPane;

    @FXML
    private VBox qeVBox;

    /**
     * The super call must come first, so the ternary keeps it from dereferencing a null viewer,
     * and the check right after it rejects null with an IllegalArgumentException.
     */
    protected NMDFXRandomGeometryController(NMDFXDatasetViewerController datasetViewerController) {
        super(datasetViewerController == null ? null : datasetViewerController.getMainController());

        if (datasetViewerController == null) {
            throw new IllegalArgumentException("datasetController is null.");
        }

        this.datasetController = datasetViewerController;
        // The NMD project is read once here, and every later save or tab operation uses this copy.
        this.nmdProject = this.datasetController.getNMDProject();
        this.randomGeometry = null;
        this.onBroughtUp = null;
        this.onBroughtDown = null;
        this.onRemoved = null;
        this.generateThread = null;
    }

    /**
     * Setting the same model again does nothing: two nulls, or an equals match, return at once, so
     * no listeners are registered twice and the controls are not rewritten.
     */
    protected void setRandomGeometry(RandomGeometry randomGeometry) {
        if (this.randomGeometry == null) {
            if (this.randomGeometry == randomGeometry) {
                return;
            }
        } else {
            if (this.randomGeometry.equals(randomGeometry)) {
                return;
            }
        }

        this.randomGeometry = randomGeometry;
        if (this.randomGeometry != null) {
            // When the model's index changes, for example after a bring up or down, the title
            // number is redrawn and the project's tab controller, if one exists, refreshes its
            // title.
            this.randomGeometry.setOnIndexChanged((indexObj) -> {
                updateRandomPane();

                NLFXProjectController projectController = null;
                Project project = this.randomGeometry == null ? null : this.randomGeometry.getProject();
                if (project != null && this.mainController != null) {
                    projectController = this.mainController.getProjectController(project);
                }
                if (projectController != null) {
                    projectController.changeTitle();
                }
            });

            // Answers a running query. The flag is first reset to false and then set to true only
            // if the project has a node in RunningManager or any of the LAMMPS, Metropolis, ManyQE
            // or SLHMC calculations reports it is calculating.
            this.randomGeometry.setOnRunningAsked((indexObj) -> {
                if (this.randomGeometry == null) {
                    return;
                }
                this.randomGeometry.setRunning(false);

                Project project = this.randomGeometry.getProject();
                if (project == null) {
                    return;
                }

                jalvazo.run.RunningNode projectNode = RunningManager.getInstance().getNode(project);
                boolean calculating = projectNode != null;
                calculating = calculating || CalculationsStatus.lammpsIsCalculating(project);
                calculating = calculating || CalculationsStatus.metropolisIsCalculating(project);
                calculating = calculating || CalculationsStatus.manyqeIsCalculating(project);
                calculating = calculating || CalculationsStatus.slhmcIsCalculating(project);

                if (calculating) {
                    this.randomGeometry.setRunning(true);
                }
            });
        }

        // Pushes the new model into the controls. The update calls come before the statusOf calls
        // because the latter read control values, such as the combo value that statusOfMethodCombo
        // uses. Setting a check box also fires its listener, which writes the same value back into
        // the model.
        updateRandomPane();
        updateTrainingCheck();
        updateTestingCheck();
        statusOfChecks();
        updateMethodCombo();
        statusOfMethodCombo();
        updateNumGeomsField();
        updateShiftLengthField();
        statusOfMdCalcButton();
        statusOfMcCalcButton();
        statusOfSlhmcCalcButton();
        statusOfGenerateButton();
        statusOfSlhmcRunButton();
        statusOfSlhmcResultButton();
        statusOfQeRunButton();
        statusOfQeResultButton();
    }

    /**
     * Called after FXML injection. Each setup method returns without effect when its control was
     * not injected, so a layout may leave out any of them.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setupRandomPane();
        setupRemoveButton();
        setupTrainingCheck();
        setupTestingCheck();
        // Runs after both check setups because it reads the two boxes together to decide on the
        // error style.
        statusOfChecks();
        setupMethodCombo();
        setupNumGeomsField();
        setupShiftLengthField();
        setupMdCalcButton();
        setupMcCalcButton();
        setupSlhmcCalcButton();
        setupGenerateButton();
        setupSlhmcRunButton();
        setupSlhmcResultButton();
        setupQeRunButton();
        setupQeResultButton();

        // The resident action reaches the controller only through this weak reference. Once the
        // controller has been garbage-collected, the action does nothing.
        WeakReference<NMDFXRandomGeometryController> ref = new WeakReference<>(this);
        this.datasetController.addResidentAction(this, () -> {
            NMDFXRandomGeometryController obj = ref.get();
            if (obj == null) {
                return;
            }

            Project project = null;
            if (obj.randomGeometry != null) {
                project = obj.randomGeometry.getProject();
            }

            // for remote projects, query the calculation status once and share it among the buttons
            Boolean hasQeCalcedObj = null;
            Boolean hasSlhmcCalcedObj = null;
            // Local projects leave both values null, and each statusOf method then asks
            // CalculationsStatus itself. Remote projects are queried once, and the results are
            // passed to the four buttons.
            if (project != null && project.getRemoteSSHServer() != null) {
                hasQeCalcedObj = CalculationsStatus.manyqeHasCalculated(project);
                hasSlhmcCalcedObj = CalculationsStatus.slhmcHasCalculated(project);
            }

            obj.statusOfMdCalcButton();
            obj.statusOfMcCalcButton();
            obj.statusOfSlhmcCalcButton();
            obj.statusOfSlhmcRunButton(hasSlhmcCalcedObj);
            obj.statusOfSlhmcResultButton(hasSlhmcCalcedObj);
            obj.statusOfQeRunButton(hasQeCalcedObj);
            obj.statusOfQeResultButton(hasQeCalcedObj);

            // Keeps the stored download flags in line with the remote status. For example, a
            // finished remote ManyQE run while isDownloadedAllQEs is false sets that flag to true.
            // Properties are saved only if at least one flag actually changed.
            if (hasQeCalcedObj != null || hasSlhmcCalcedObj != null) {
                NMDProjectRandomGeometry projectRandomGeometry = null;
                if (obj.randomGeometry != null) {
                    projectRandomGeometry = obj.randomGeometry.getProjectRandomGeometry();
                }

                boolean propertyChanged = false;
                if (hasQeCalcedObj != null) {
                    boolean hasQeCalculated = hasQeCalcedObj.booleanValue();
                    if (projectRandomGeometry != null && projectRandomGeometry.isDownloadedAllQEs() != hasQeCalculated) {
                        projectRandomGeometry.setDownloadedAllQEs(hasQeCalculated);
                        propertyChanged = true;
                    }
                }

                if (hasSlhmcCalcedObj != null) {
                    boolean hasSlhmcCalculated = hasSlhmcCalcedObj.booleanValue();
                    if (projectRandomGeometry != null && projectRandomGeometry.isDownloadedDoneSlhmc() != hasSlhmcCalculated) {
                        projectRandomGeometry.setDownloadedDoneSlhmc(hasSlhmcCalculated);
                        propertyChanged = true;
                    }
                }

                if (propertyChanged && obj.nmdProject != null) {
                    obj.nmdProject.saveProperty();
                }
            }
        });
    }

    /**
     * Attaches the context menu and keyboard handling to the title pane, then draws its title and
     * graphic.
     */
    private void setupRandomPane() {
        if (this.randomPane == null) {
            return;
        }

        ContextMenu contextMenu = contextMenuOfRandomPane();
        if (contextMenu != null) {
            this.randomPane.setContextMenu(contextMenu);
        }

        // Enter toggles expansion. Escape collapses the pane and is consumed only when the pane
        // was open, so otherwise it travels on. Shortcut+D deletes the set through the remove
        // button's own handler.
        this.randomPane.setOnKeyPressed((event) -> {
            if (event == null) {
                return;
            }

            KeyCode code = event.getCode();
            if (code == null) {
                return;
            }

            if (code == KeyCode.ENTER) {
                this.randomPane.setExpanded(!this.randomPane.isExpanded());
                event.consume();
            } else if (code == KeyCode.ESCAPE) {
                if (this.randomPane.isExpanded()) {
                    this.randomPane.setExpanded(false);
                    event.consume();
                }
            } else if (event.isShortcutDown() && code == KeyCode.D) {
                pushRemoveButton();
                event.consume();
            }
        });

        updateRandomPane();
    }

    /**
     * Builds the Delete, Bring Up and Bring Down menu. Delete shares the remove path, and the two
     * move items only forward to the owner's callbacks.
     */
    private ContextMenu contextMenuOfRandomPane() {
        MenuItem deleteMenuItem = new MenuItem("Delete");
        deleteMenuItem.setOnAction((event) -> {
            pushRemoveButton();
        });

        MenuItem bringUpMenuItem = new MenuItem("Bring Up");
        bringUpMenuItem.setOnAction((event) -> {
            if (this.onBroughtUp != null) {
                this.onBroughtUp.handle(event);
            }
        });

        MenuItem bringDownMenuItem = new MenuItem("Bring Down");
        bringDownMenuItem.setOnAction((event) -> {
            if (this.onBroughtDown != null) {
                this.onBroughtDown.handle(event);
            }
        });

        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().add(deleteMenuItem);
        contextMenu.getItems().add(bringUpMenuItem);
        contextMenu.getItems().add(bringDownMenuItem);

        // The move items are re-enabled on each showing, based on the position. Index 0 cannot
        // move up and the last index (size - 1) cannot move down, so size 3 with index 2 disables
        // only Bring Down, and index -1 disables both. With no model, both stay enabled.
        contextMenu.setOnShowing((event) -> {
            if (this.randomGeometry == null) {
                bringUpMenuItem.setDisable(false);
                bringDownMenuItem.setDisable(false);
                return;
            }

            int size = this.randomGeometry.getSize();
            int index = this.randomGeometry.getIndex();

            if (bringUpMenuItem != null) {
                bringUpMenuItem.setDisable(index <= 0);
            }
            if (bringDownMenuItem != null) {
                bringDownMenuItem.setDisable(index < 0 || size - 1 <= index);
            }
        });

        return contextMenu;
    }

    protected void setOnBroughtUp(EventHandler<ActionEvent> value) {
        this.onBroughtUp = value;
    }

    protected void setOnBroughtDown(EventHandler<ActionEvent> value) {
        this.onBroughtDown = value;
    }

    /**
     * Redraws the title and the colored bars from the current model. It also runs with no model,
     * showing "#0" and two gray bars.
     */
    private void updateRandomPane() {
        if (this.randomPane == null) {
            return;
        }

        int index = this.randomGeometry == null ? -1 : this.randomGeometry.getIndex();
        // The title number is one-based: index 0 shows "#1", and the -1 used for a missing model
        // shows "#0".
        this.randomPane.setText(new StringBuilder(" ").append("Random Geometries").append("  #").append(index + 1).toString());

        // New panes are built on every call. graphic0 is a square holding the training bar on the
        // left, an empty center and the testing bar on the right.
        BorderPane graphic0 = new BorderPane();
        BorderPane graphic1 = new BorderPane();
        BorderPane graphic2 = new BorderPane();
        BorderPane graphic3 = new BorderPane();
        graphic0.setPrefHeight(TITLE_GRAPHIC_HEIGHT);
        graphic0.setPrefWidth(TITLE_GRAPHIC_HEIGHT);
        graphic1.setPrefHeight(TITLE_GRAPHIC_HEIGHT);
        graphic1.setPrefWidth(TITLE_GRAPHIC_WIDTH);
        graphic2.setPrefHeight(TITLE_GRAPHIC_HEIGHT);
        graphic2.setPrefWidth(TITLE_GRAPHIC_WIDTH);
        graphic3.setPrefHeight(TITLE_GRAPHIC_HEIGHT);
        graphic3.setPrefWidth(TITLE_GRAPHIC_WIDTH);

        NMDProjectRandomGeometry projectRandomGeometry = null;
        if (this.randomGeometry != null) {
            projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        }

        if (projectRandomGeometry != null && projectRandomGeometry.isUsedToTrain()) {
            graphic1.setStyle(TRAINING_STYLE);
        } else {
            graphic1.setStyle(INACTIVE_STYLE);
        }

        if (projectRandomGeometry != null && projectRandomGeometry.isUsedToTest()) {
            graphic3.setStyle(TESTING_STYLE);
        } else {
            graphic3.setStyle(INACTIVE_STYLE);
        }

        BorderPane.setMargin(graphic1, new Insets(TITLE_GRAPHIC_INSET3, 0, TITLE_GRAPHIC_INSET3, TITLE_GRAPHIC_INSET1));
        BorderPane.setMargin(graphic3, new Insets(TITLE_GRAPHIC_INSET3, TITLE_GRAPHIC_INSET2, TITLE_GRAPHIC_INSET3, 0));
        graphic0.setLeft(graphic1);
        graphic0.setCenter(graphic2);
        graphic0.setRight(graphic3);
        this.randomPane.setGraphic(new Group(graphic0));
    }

    /**
     * The remove button shows only the minus icon, since its text is cleared.
     */
    private void setupRemoveButton() {
        if (this.removeButton == null) {
            return;
        }

        this.removeButton.setText("");
        this.removeButton.getStyleClass().add(CTRL_GRAPHIC_CLASS);
        this.removeButton.setGraphic(SVGLibrary.getGraphic(SVGData.MINUS, CTRL_GRAPHIC_SIZE, null, CTRL_GRAPHIC_CLASS));

        // The resident action is dropped before the owner is notified, so the dataset controller
        // no longer runs the refresh for a pane that is being removed.
        this.removeButton.setOnAction((event) -> {
            this.datasetController.removeResidentAction(this);

            if (this.onRemoved != null) {
                this.onRemoved.handle(event);
            }
        });
    }

    /**
     * Keyboard and menu deletes reuse the button's handler with a fresh ActionEvent, so every
     * delete path runs the same steps.
     */
    private void pushRemoveButton() {
        if (this.removeButton == null) {
            return;
        }

        EventHandler<ActionEvent> handler = this.removeButton.getOnAction();
        if (handler != null) {
            handler.handle(new ActionEvent());
        }
    }

    protected void setOnRemoveButtonPressed(EventHandler<ActionEvent> value) {
        this.onRemoved = value;
    }

    private void setupTrainingCheck() {
        if (this.trainingCheck == null) {
            return;
        }

        this.trainingCheck.setOnKeyTyped((event) -> {
            if (event == null) {
                return;
            }

            if (event.getCode() == KeyCode.ENTER) {
                this.trainingCheck.setSelected(!this.trainingCheck.isSelected());
                event.consume();
            }
        });

        // Escape sends focus back to the title pane on the next pulse, which lets the key event
        // finish first.
        this.trainingCheck.setOnKeyPressed((event) -> {
            if (event == null) {
                return;
            }

            if (event.getCode() == KeyCode.ESCAPE) {
                Platform.runLater(() -> {
                    if (this.randomPane != null) {
                        this.randomPane.requestFocus();
                    }
                });
                event.consume();
            }
        });

        // Clicking the label toggles the box and then focuses it later, so the label behaves like
        // part of the check box.
        if (this.trainingLabel != null) {
            this.trainingLabel.setOnMousePressed((event) -> {
                this.trainingCheck.setSelected(!this.trainingCheck.isSelected());
                Platform.runLater(() -> {
                    this.trainingCheck.requestFocus();
                });
            });
        }

        updateTrainingCheck();

        // Any change to the selection, whether from the user or from updateTrainingCheck, is
        // written into the model before the title bars and error styles are redrawn.
        this.trainingCheck.selectedProperty().addListener((observable) -> {
            if (this.randomGeometry == null) {
                return;
            }

            NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
            if (projectRandomGeometry != null) {
                projectRandomGeometry.setUsedToTrain(this.trainingCheck.isSelected());
            }

            updateRandomPane();
            statusOfChecks();
        });
    }

    /**
     * Leaves the box as it is when there is no model or no settings object, so nothing is cleared
     * by accident.
     */
    private void updateTrainingCheck() {
        if (this.trainingCheck == null) {
            return;
        }
        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        if (projectRandomGeometry != null) {
            this.trainingCheck.setSelected(projectRandomGeometry.isUsedToTrain());
        }
    }

    private void setupTestingCheck() {
        if (this.testingCheck == null) {
            return;
        }

        this.testingCheck.setOnKeyTyped((event) -> {
            if (event == null) {
                return;
            }

            if (event.getCode() == KeyCode.ENTER) {
                this.testingCheck.setSelected(!this.testingCheck.isSelected());
                event.consume();
            }
        });

        // Like the training box, Escape here moves focus back to the title pane after the event is
        // done.
        this.testingCheck.setOnKeyPressed((event) -> {
            if (event == null) {
                return;
            }

            if (event.getCode() == KeyCode.ESCAPE) {
                Platform.runLater(() -> {
                    if (this.randomPane != null) {
                        this.randomPane.requestFocus();
                    }
                });
                event.consume();
            }
        });

        if (this.testingLabel != null) {
            this.testingLabel.setOnMousePressed((event) -> {
                this.testingCheck.setSelected(!this.testingCheck.isSelected());
                Platform.runLater(() -> {
                    this.testingCheck.requestFocus();
                });
            });
        }

        updateTestingCheck();

        // Writes the testing flag into the model and then redraws the bars and the shared error
        // styles.
        this.testingCheck.selectedProperty().addListener((observable) -> {
            if (this.randomGeometry == null) {
                return;
            }

            NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
            if (projectRandomGeometry != null) {
                projectRandomGeometry.setUsedToTest(this.testingCheck.isSelected());
            }

            updateRandomPane();
            statusOfChecks();
        });
    }

    private void updateTestingCheck() {
        if (this.testingCheck == null) {
            return;
        }
        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        if (projectRandomGeometry != null) {
            this.testingCheck.setSelected(projectRandomGeometry.isUsedToTest());
        }
    }

    /**
     * A set used for neither training nor testing is flagged: both boxes and both labels turn red.
     * Selecting either one clears all four styles. A missing box counts as unselected.
     */
    private void statusOfChecks() {
        boolean trainingMode = this.trainingCheck == null ? false : this.trainingCheck.isSelected();
        boolean testingMode = this.testingCheck == null ? false : this.testingCheck.isSelected();

        if (!trainingMode && !testingMode) {
            if (this.trainingCheck != null) {
                this.trainingCheck.setStyle(ERROR_STYLE_CHECK);
            }
            if (this.trainingLabel != null) {
                this.trainingLabel.setStyle(ERROR_STYLE_LABEL);
            }
            if (this.testingCheck != null) {
                this.testingCheck.setStyle(ERROR_STYLE_CHECK);
            }
            if (this.testingLabel != null) {
                this.testingLabel.setStyle(ERROR_STYLE_LABEL);
            }
        } else {
            if (this.trainingCheck != null) {
                this.trainingCheck.setStyle(null);
            }
            if (this.trainingLabel != null) {
                this.trainingLabel.setStyle(null);
            }
            if (this.testingCheck != null) {
                this.testingCheck.setStyle(null);
            }
            if (this.testingLabel != null) {
                this.testingLabel.setStyle(null);
            }
        }
    }

    /**
     * The four methods are added in a fixed order after the items are cleared, so calling this
     * again does not create duplicates.
     */
    private void setupMethodCombo() {
        if (this.methodCombo == null) {
            return;
        }

        this.methodCombo.getItems().clear();
        this.methodCombo.getItems().add(RandomGeometryMethod.ATOMIC_SHIFT);
        this.methodCombo.getItems().add(RandomGeometryMethod.MD_TRAJECTORY);
        this.methodCombo.getItems().add(RandomGeometryMethod.METROPOLIS);
        this.methodCombo.getItems().add(RandomGeometryMethod.SLHMC);

        setupControlNode(this.methodCombo);

        String promptText = this.methodCombo.getPromptText();
        if (promptText != null && !promptText.isEmpty()) {
            this.methodCombo.setTooltip(new Tooltip(promptText));
        }

        updateMethodCombo();
        statusOfMethodCombo();

        // The panes are rearranged even when no model is bound. The chosen value is stored only
        // when a settings object exists.
        this.methodCombo.setOnAction((event) -> {
            statusOfMethodCombo();

            if (this.randomGeometry == null) {
                return;
            }

            NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
            if (projectRandomGeometry != null) {
                projectRandomGeometry.setMethod(this.methodCombo.getValue());
            }
        });
    }

    /**
     * The method chooses the visible rows. Atomic shift shows count, shift length and generate. MD
     * and Metropolis swap shift length for their calculator row. SLHMC shows only its calculator
     * and run/result rows and swaps the QE row for qeSlhmcPane. A null method leaves both boxes
     * unchanged.
     */
    private void statusOfMethodCombo() {
        if (this.methodCombo == null || this.generateVBox == null || this.qeVBox == null) {
            return;
        }

        RandomGeometryMethod method = this.methodCombo.getValue();
        if (method == RandomGeometryMethod.ATOMIC_SHIFT) {
            showPanesOnVBox(this.generateVBox, this.numGeomsPane, this.shiftLengthPane, this.generateButtonPane);
            showPanesOnVBox(this.qeVBox, this.qeControlPane);
        } else if (method == RandomGeometryMethod.MD_TRAJECTORY) {
            showPanesOnVBox(this.generateVBox, this.numGeomsPane, this.mdCalcPane, this.generateButtonPane);
            showPanesOnVBox(this.qeVBox, this.qeControlPane);
        } else if (method == RandomGeometryMethod.METROPOLIS) {
            showPanesOnVBox(this.generateVBox, this.numGeomsPane, this.mcCalcPane, this.generateButtonPane);
            showPanesOnVBox(this.qeVBox, this.qeControlPane);
        } else if (method == RandomGeometryMethod.SLHMC) {
            showPanesOnVBox(this.generateVBox, this.slhmcCalcPane, this.slhmcControlPane);
            showPanesOnVBox(this.qeVBox, this.qeSlhmcPane);
        }
    }

    /**
     * Replaces all children with the given panes in argument order and skips nulls, so any pane
     * not listed is detached from the box, not merely hidden.
     */
    private void showPanesOnVBox(VBox vbox, GridPane... panesToShow) {
        if (vbox == null || panesToShow == null) {
            return;
        }

        List<Node> children = vbox.getChildren();
        children.clear();
        for (GridPane paneToShow : panesToShow) {
            if (paneToShow != null) {
                children.add(paneToShow);
            }
        }
    }

    /**
     * Copies the stored method into the combo. Nothing happens when there is no model or no
     * settings object.
     */
    private void updateMethodCombo() {
        if (this.methodCombo == null) {
            return;
        }
        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        if (projectRandomGeometry != null) {
            this.methodCombo.setValue(projectRandomGeometry.getMethod());
        }
    }

    private void setupNumGeomsField() {
        if (this.numGeomsField == null) {
            return;
        }

        setupControlNode(this.numGeomsField);

        String promptText = this.numGeomsField.getPromptText();
        if (promptText != null && !promptText.isEmpty()) {
            this.numGeomsField.setTooltip(new Tooltip(promptText));
        }

        updateNumGeomsField();
        statusOfNumGeomsField();

        // Every edit revalidates the field and stores the parsed count, so text that does not
        // parse is stored as -1.
        this.numGeomsField.textProperty().addListener((observable) -> {
            statusOfNumGeomsField();

            if (this.randomGeometry == null) {
                return;
            }

            NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
            if (projectRandomGeometry != null) {
                projectRandomGeometry.setTotalGeometries(valueOfNumGeomsField());
            }
        });

        // This replaces the key handler that setupControlNode installed, so Enter here runs the
        // generate handler directly, and Escape no longer moves focus to the title pane.
        this.numGeomsField.setOnKeyPressed((event) -> {
            if (event != null && KeyCode.ENTER == event.getCode()) {
                if (this.generateButton == null) {
                    return;
                }
                EventHandler<ActionEvent> handler = this.generateButton.getOnAction();
                if (handler != null) {
                    handler.handle(new ActionEvent());
                }
                event.consume();
            }
        });
    }

    /**
     * Returns -1 for a missing field, blank text, or text that is not an int, including overflow.
     * For example, " 12 " gives 12 and "1.5" gives -1. Zero and negative numbers pass through as
     * parsed.
     */
    private int valueOfNumGeomsField() {
        if (this.numGeomsField == null) {
            return -1;
        }

        String text = this.numGeomsField.getText();
        text = text == null ? null : text.trim();

        int value = -1;
        if (text != null && !text.isEmpty()) {
            try {
                value = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                value = -1;
            }
        }

        return value;
    }

    /**
     * Only a positive count is valid: "0" and "-3" turn red. A disabled field is never marked.
     */
    private void statusOfNumGeomsField() {
        if (this.numGeomsField == null) {
            return;
        }

        if (this.numGeomsField.isDisable()) {
            this.numGeomsField.setStyle(null);
        } else {
            int value = valueOfNumGeomsField();

            if (value > 0) {
                this.numGeomsField.setStyle(null);
            } else {
                this.numGeomsField.setStyle(ERROR_STYLE_CTRL);
            }
        }
    }

    /**
     * Only a positive stored count replaces the text, so a stored -1 leaves whatever the field
     * already shows.
     */
    private void updateNumGeomsField() {
        if (this.numGeomsField == null) {
            return;
        }
        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        int numGeoms = projectRandomGeometry == null ? -1 : projectRandomGeometry.getTotalGeometries();

        if (numGeoms > 0) {
            this.numGeomsField.setText(Integer.toString(numGeoms));
        }
    }

    private void setupShiftLengthField() {
        if (this.shiftLengthField == null) {
            return;
        }

        setupControlNode(this.shiftLengthField);

        String promptText = this.shiftLengthField.getPromptText();
        if (promptText != null && !promptText.isEmpty()) {
            // The tooltip starts with the r > 0 rule and then gives the FXML prompt text.
            this.shiftLengthField.setTooltip(new Tooltip(new StringBuilder("r > 0, ").append(promptText).toString()));
        }

        updateShiftLengthField();
        statusOfShiftLengthField();

        // Each edit revalidates the field and stores the evaluated length, with -1 when it cannot
        // be evaluated.
        this.shiftLengthField.textProperty().addListener((observable) -> {
            statusOfShiftLengthField();

            if (this.randomGeometry == null) {
                return;
            }

            NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
            if (projectRandomGeometry != null) {
                projectRandomGeometry.setShiftingLength(valueOfShiftLengthField());
            }
        });

        // Overrides setupControlNode's handler for this field as well: Enter starts generation.
        this.shiftLengthField.setOnKeyPressed((event) -> {
            if (event != null && KeyCode.ENTER == event.getCode()) {
                if (this.generateButton == null) {
                    return;
                }
                EventHandler<ActionEvent> handler = this.generateButton.getOnAction();
                if (handler != null) {
                    handler.handle(new ActionEvent());
                }
                event.consume();
            }
        });
    }

    /**
     * The trimmed text is passed to Calculator.expr. A NumberFormatException, like blank text or a
     * missing field, yields -1.
     */
    private double valueOfShiftLengthField() {
        if (this.shiftLengthField == null) {
            return -1;
        }

        String text = this.shiftLengthField.getText();
        text = text == null ? null : text.trim();

        double value = -1;
        if (text != null && !text.isEmpty()) {
            try {
                value = Calculator.expr(text);
            } catch (NumberFormatException e) {
                value = -1;
            }
        }

        return value;
    }

    /**
     * Unlike the count field, this one is checked even while disabled. Values of zero or below are
     * red.
     */
    private void statusOfShiftLengthField() {
        if (this.shiftLengthField == null) {
            return;
        }

        double value = valueOfShiftLengthField();

        if (value > 0) {
            this.shiftLengthField.setStyle(null);
        } else {
            this.shiftLengthField.setStyle(ERROR_STYLE_CTRL);
        }
    }

    /**
     * Shows the stored length through SmartFromatter only when it is positive.
     */
    private void updateShiftLengthField() {
        if (this.shiftLengthField == null) {
            return;
        }
        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        double shiftLength = projectRandomGeometry == null ? -1 : projectRandomGeometry.getShiftingLength();

        if (shiftLength > 0) {
            this.shiftLengthField.setText(SmartFromatter.formatDouble(shiftLength));
        }
    }

    /**
     * A short-text calculator button: a space is appended to its label, and its icon sits on the
     * right.
     */
    private void setupMdCalcButton() {
        if (this.mdCalcButton == null) {
            return;
        }

        setupCalculatorButton(this.mdCalcButton, SVGData.CALCULATOR, false);
        statusOfMdCalcButton();

        // Opens the LAMMPS tab, with results shown when that calculation is running or already
        // done.
        this.mdCalcButton.setOnAction((event) -> {
            Project project = this.randomGeometry.getProject();

            boolean calculating = CalculationsStatus.lammpsIsCalculating(project);
            boolean hasCalculated = CalculationsStatus.lammpsHasCalculated(project);

            openProjectTab(ProjectMode.LAMMPS, calculating || hasCalculated);
        });
    }

    /**
     * The icon and text are red until CalculationsStatus reports a finished LAMMPS calculation.
     */
    private void statusOfMdCalcButton() {
        if (this.mdCalcButton == null) {
            return;
        }
        if (this.randomGeometry == null) {
            return;
        }

        Project project = this.randomGeometry.getProject();
        boolean hasCalculated = CalculationsStatus.lammpsHasCalculated(project);

        if (hasCalculated) {
            updateCalculatorButton(this.mdCalcButton, SVGData.CALCULATOR, null, false);
        } else {
            updateCalculatorButton(this.mdCalcButton, SVGData.CALCULATOR, ERROR_STYLE_OPRT, false);
        }
    }

    /**
     * Passing longText true gives this button the smaller font and leaves its label unpadded.
     */
    private void setupMcCalcButton() {
        if (this.mcCalcButton == null) {
            return;
        }

        setupCalculatorButton(this.mcCalcButton, SVGData.CALCULATOR, true);
        statusOfMcCalcButton();

        // NNP output is copied into the Metropolis project first. If nothing was imported, a
        // warning appears, but the Metropolis tab still opens.
        this.mcCalcButton.setOnAction((event) -> {
            Project project = this.randomGeometry.getProject();

            boolean calculating = CalculationsStatus.metropolisIsCalculating(project);
            boolean hasCalculated = CalculationsStatus.metropolisHasCalculated(project);

            boolean imported = importNNPtoMetropolis(project);

            if (!imported) {
                Alert alert = new Alert(AlertType.WARNING);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);

                alert.setHeaderText("There are not any calculated NNP's data.");
                alert.show();
            }

            openProjectTab(ProjectMode.NNMetropolis, calculating || hasCalculated);
        });
    }

    /**
     * Red until a Metropolis calculation has finished.
     */
    private void statusOfMcCalcButton() {
        if (this.mcCalcButton == null) {
            return;
        }
        if (this.randomGeometry == null) {
            return;
        }

        Project project = this.randomGeometry.getProject();
        boolean hasCalculated = CalculationsStatus.metropolisHasCalculated(project);

        if (hasCalculated) {
            updateCalculatorButton(this.mcCalcButton, SVGData.CALCULATOR, null, true);
        } else {
            updateCalculatorButton(this.mcCalcButton, SVGData.CALCULATOR, ERROR_STYLE_OPRT, true);
        }
    }

    private void setupSlhmcCalcButton() {
        if (this.slhmcCalcButton == null) {
            return;
        }

        setupCalculatorButton(this.slhmcCalcButton, SVGData.CALCULATOR, false);
        statusOfSlhmcCalcButton();

        // Opens the SLHMC tab, with results shown when that calculation is running or finished.
        this.slhmcCalcButton.setOnAction((event) -> {
            Project project = this.randomGeometry.getProject();

            boolean calculating = CalculationsStatus.slhmcIsCalculating(project);
            boolean hasCalculated = CalculationsStatus.slhmcHasCalculated(project);

            openProjectTab(ProjectMode.SLHMC, calculating || hasCalculated);
        });
    }

    /**
     * The color depends only on whether the project has an HMC project, not on any calculation
     * result.
     */
    private void statusOfSlhmcCalcButton() {
        if (this.slhmcCalcButton == null) {
            return;
        }
        if (this.randomGeometry == null) {
            return;
        }

        Project project = this.randomGeometry.getProject();
        boolean hasHMCProject = project == null ? false : project.hasHMCProject();

        if (hasHMCProject) {
            updateCalculatorButton(this.slhmcCalcButton, SVGData.CALCULATOR, null, false);
        } else {
            updateCalculatorButton(this.slhmcCalcButton, SVGData.CALCULATOR, ERROR_STYLE_OPRT, false);
        }
    }

    private void setupGenerateButton() {
        if (this.generateButton == null) {
            return;
        }

        // The gear button's icon and style follow the generated flag through
        // statusOfGenerateButton.
        setupOperationButton(this.generateButton, SVGData.GEAR);
        statusOfGenerateButton();

        // Each press queues a task on the shared FXBufferedThread. When QE calculations may still
        // be running, the task asks for confirmation and continues only on YES. A closed dialog or
        // NO abandons it.
        this.generateButton.setOnAction((event) -> {
            if (this.generateThread == null) {
                this.generateThread = new FXBufferedThread(SLEEP_GENERATE_TIME, true);
            }

            this.generateThread.runLater(() -> {
                if (this.randomGeometry == null) {
                    return;
                }
                Project project = this.randomGeometry.getProject();
                if (project == null) {
                    return;
                }

                if (CalculationsStatus.manyqeIsCalculating(project)) {
                    Alert alert = new Alert(AlertType.WARNING);
                    NLFXMain.initializeStyleSheets(alert);
                    NLFXMain.initializeDialogOwner(alert);

                    alert.setHeaderText(new StringBuilder()
                            .append("Calculations of Q.E. may be running.").append(System.lineSeparator())
                            .append("Do you really generate new Random Geometries ?")
                            .toString());
                    alert.getButtonTypes().clear();
                    alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

                    Optional<ButtonType> optButtonType = alert.showAndWait();
                    if (optButtonType == null || !optButtonType.isPresent()) {
                        return;
                    }

                    ButtonType buttonType = optButtonType.get();
                    if (buttonType == null || !ButtonType.YES.equals(buttonType)) {
                        return;
                    }
                }

                generateRandomGeometries();
            });
        });
    }

    /**
     * The gear is red until the settings report that generation has succeeded.
     */
    private void statusOfGenerateButton() {
        if (this.generateButton == null) {
            return;
        }
        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        boolean generated = projectRandomGeometry == null ? false : projectRandomGeometry.isGenerated();

        if (generated) {
            updateOperationButton(this.generateButton, SVGData.GEAR, null);
        } else {
            updateOperationButton(this.generateButton, SVGData.GEAR, ERROR_STYLE_OPRT);
        }
    }

    /**
     * Atomic shift generates at once. MD and Metropolis first download through their tab and
     * generate in the callback, whatever the downloaded argument is. SLHMC or a null method does
     * nothing here.
     */
    private void generateRandomGeometries() {
        if (this.mainController == null) {
            return;
        }
        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        RandomGeometryMethod method = projectRandomGeometry == null ? null : projectRandomGeometry.getMethod();

        if (method == RandomGeometryMethod.ATOMIC_SHIFT) {
            generateRandomGeometries__();
        } else {
            Project project = this.randomGeometry.getProject();
            if (project != null) {
                SampleGeometry sampleGeometry = this.randomGeometry.getSampleGeometry();
                Project refProject = sampleGeometry == null ? null : sampleGeometry.getProject();

                TabsOperator tabsOperator = new TabsOperator(this.mainController, this.nmdProject);

                if (method == RandomGeometryMethod.MD_TRAJECTORY) {
                    tabsOperator.downloadAtLammpsTab(project, refProject, (downloaded) -> {
                        generateRandomGeometries__();
                    });
                } else if (method == RandomGeometryMethod.METROPOLIS) {
                    tabsOperator.downloadAtMetropolisTab(project, refProject, (downloaded) -> {
                        generateRandomGeometries__();
                    });
                }
            }
        }
    }

    /**
     * Shows a progress dialog with only Cancel and runs GeometriesGenerator on a new thread.
     * Hiding the dialog, whether through Cancel or the final hide, calls generator.stop.
     */
    private void generateRandomGeometries__() {
        if (this.randomGeometry == null) {
            return;
        }

        Alert alertMessage = new Alert(AlertType.INFORMATION);
        NLFXMain.initializeStyleSheets(alertMessage);
        NLFXMain.initializeDialogOwner(alertMessage);

        String message = "Generating Random Geometries";
        alertMessage.setHeaderText(new StringBuilder(message).append(" ...").toString());
        alertMessage.getButtonTypes().clear();
        alertMessage.getButtonTypes().add(ButtonType.CANCEL);
        alertMessage.show();

        GeometriesGenerator generator = new GeometriesGenerator(this.randomGeometry);
        alertMessage.setOnHidden((event) -> {
            generator.stop();
        });

        Thread thread = new Thread(() -> {
            // The progress callback runs on the worker thread. Header updates go to the FX thread
            // for the last item and for about a quarter of the others at random, which limits
            // runLater calls. With size 100, the last update reads "(100/100)".
            boolean generated = generator.generateGeometries((index, size) -> {
                if (index == size - 1 || Math.random() < 0.25) {
                    Platform.runLater(() -> {
                        alertMessage.setHeaderText(new StringBuilder(message)
                                .append(" (").append(index + 1).append("/").append(size).append(")").toString());
                    });
                }
            });

            // After any outcome, the generated flag takes the result and the QE posted and
            // downloaded flags are cleared, so the QE run button turns red again or becomes
            // disabled. Properties are saved from this worker thread.
            NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
            if (projectRandomGeometry != null) {
                projectRandomGeometry.setGenerated(generated);
                projectRandomGeometry.setPostedQEsCalculation(false);
                projectRandomGeometry.setDownloadedAllQEs(false);

                if (this.nmdProject != null) {
                    this.nmdProject.saveProperty();
                }

                Platform.runLater(() -> {
                    statusOfGenerateButton();
                    statusOfQeRunButton();
                    statusOfQeResultButton();
                });
            }

            // Back on the FX thread: the progress dialog closes, an error alert appears if
            // generation failed, and focus returns to the count field.
            Platform.runLater(() -> {
                alertMessage.hide();

                if (!generated) {
                    Alert alertError = new Alert(AlertType.ERROR);
                    NLFXMain.initializeStyleSheets(alertError);
                    NLFXMain.initializeDialogOwner(alertError);

                    alertError.setHeaderText("Cannot generate Random Geometries.");
                    alertError.show();
                }

                if (this.numGeomsField != null) {
                    this.numGeomsField.requestFocus();
                }
            });
        });

        thread.start();
    }

    private void setupSlhmcRunButton() {
        if (this.slhmcRunButton == null) {
            return;
        }

        setupOperationButton(this.slhmcRunButton, SVGData.RUN);
        statusOfSlhmcRunButton();

        // Opens the SLHMC tab without results and copies the sample geometry's SCF QE input into
        // this project's SCF input when both exist. It then starts the calculation and checks
        // whether the calculation really began.
        this.slhmcRunButton.setOnAction((event) -> {
            if (this.mainController == null) {
                return;
            }
            if (this.randomGeometry == null) {
                return;
            }

            Project project = openProjectTab(ProjectMode.SLHMC, false);
            if (project == null) {
                return;
            }

            NLFXProjectController projectController = this.mainController.getProjectController(project);
            if (projectController == null) {
                return;
            }

            SampleGeometry sampleGeometry = this.randomGeometry.getSampleGeometry();
            Project refProject = sampleGeometry == null ? null : sampleGeometry.getProject();
            QEProject refQEProject = refProject == null ? null : refProject.getQEProject();
            QEInput refQEInput = refQEProject == null ? null : refQEProject.getQEInputScf();

            QEProject qeProject = project.getQEProject();
            QEInput qeInput = qeProject == null ? null : qeProject.getQEInputScf();

            if (refQEInput != null && qeInput != null) {
                QEInputCopier copier = new QEInputCopier(refQEInput);
                copier.copyTo(qeInput, false);
            }

            projectController.runCalculation();

            jalvazo.run.RunningNode projectNode = RunningManager.getInstance().getNode(project);
            boolean calculating = projectNode != null;
            calculating = calculating || CalculationsStatus.slhmcIsCalculating(project);

            // When the calculation runs, the result view opens later and the stored flags become
            // posted and not done, then get saved. Otherwise the project tab is hidden and the
            // grand NMD project is shown again.
            if (calculating) {
                Platform.runLater(() -> {
                    projectController.showResult();
                });

                NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
                if (projectRandomGeometry != null) {
                    projectRandomGeometry.setPostedSlhmcCalculation(true);
                    projectRandomGeometry.setDownloadedDoneSlhmc(false);

                    if (this.nmdProject != null) {
                        this.nmdProject.saveProperty();
                    }
                }

            } else {
                this.mainController.hideProject(project);
                if (this.nmdProject != null) {
                    this.mainController.showGrandProject(this.nmdProject);
                }
            }
        });
    }

    /**
     * The one-argument versions receive a status computed elsewhere. Passing null makes them ask
     * CalculationsStatus themselves.
     */
    private void statusOfSlhmcRunButton() {
        statusOfSlhmcRunButton(null);
    }

    /**
     * Disabled without an HMC project, with a plain icon. When enabled, it is red if never posted,
     * plain if the calculation is running or done, and red if posted but neither running nor done.
     */
    private void statusOfSlhmcRunButton(Boolean hasCalcedObj) {
        if (this.slhmcRunButton == null) {
            return;
        }
        if (this.randomGeometry == null) {
            return;
        }

        Project project = this.randomGeometry.getProject();
        boolean hasHMCProject = project == null ? false : project.hasHMCProject();

        if (hasHMCProject) {
            this.slhmcRunButton.setDisable(false);
        } else {
            this.slhmcRunButton.setDisable(true);
        }

        if (this.slhmcRunButton.isDisable()) {
            updateOperationButton(this.slhmcRunButton, SVGData.RUN, null);
        } else {
            NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
            boolean postedCalculation = projectRandomGeometry == null ? false : projectRandomGeometry.isPostedSlhmcCalculation();
            boolean calculating = CalculationsStatus.slhmcIsCalculating(project);
            boolean hasCalculated = hasCalcedObj != null ? hasCalcedObj.booleanValue() : CalculationsStatus.slhmcHasCalculated(project);

            if (!postedCalculation) {
                updateOperationButton(this.slhmcRunButton, SVGData.RUN, ERROR_STYLE_OPRT);
            } else if (calculating || hasCalculated) {
                updateOperationButton(this.slhmcRunButton, SVGData.RUN, null);
            } else {
                updateOperationButton(this.slhmcRunButton, SVGData.RUN, ERROR_STYLE_OPRT);
            }
        }
    }

    private void setupSlhmcResultButton() {
        if (this.slhmcResultButton == null) {
            return;
        }

        setupOperationButton(this.slhmcResultButton, SVGData.RESULT);
        statusOfSlhmcResultButton();

        // Always opens the SLHMC tab with results.
        this.slhmcResultButton.setOnAction((event) -> {
            openProjectTab(ProjectMode.SLHMC, true);
        });
    }

    private void statusOfSlhmcResultButton() {
        statusOfSlhmcResultButton(null);
    }

    /**
     * Enabled only after an SLHMC calculation has been posted. It stays red until that calculation
     * is reported as finished.
     */
    private void statusOfSlhmcResultButton(Boolean hasCalcedObj) {
        if (this.slhmcResultButton == null) {
            return;
        }
        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        boolean postedCalculation = projectRandomGeometry == null ? false : projectRandomGeometry.isPostedSlhmcCalculation();

        if (postedCalculation) {
            this.slhmcResultButton.setDisable(false);
        } else {
            this.slhmcResultButton.setDisable(true);
        }

        if (this.slhmcResultButton.isDisable()) {
            updateOperationButton(this.slhmcResultButton, SVGData.RESULT, null);
        } else {
            Project project = this.randomGeometry.getProject();
            boolean hasCalculated = hasCalcedObj != null ? hasCalcedObj.booleanValue() : CalculationsStatus.slhmcHasCalculated(project);

            if (hasCalculated) {
                updateOperationButton(this.slhmcResultButton, SVGData.RESULT, null);
            } else {
                updateOperationButton(this.slhmcResultButton, SVGData.RESULT, ERROR_STYLE_OPRT);
            }
        }
    }

    private void setupQeRunButton() {
        if (this.qeRunButton == null) {
            return;
        }

        setupOperationButton(this.qeRunButton, SVGData.RUN);
        statusOfQeRunButton();

        // Opens the ManyQE tab without results and starts its calculation, then checks whether a
        // running node or the ManyQE status shows that it began.
        this.qeRunButton.setOnAction((event) -> {
            if (this.mainController == null) {
                return;
            }
            if (this.randomGeometry == null) {
                return;
            }

            Project project = openProjectTab(ProjectMode.ManyQE, false);
            if (project == null) {
                return;
            }

            NLFXProjectController projectController = this.mainController.getProjectController(project);
            if (projectController == null) {
                return;
            }

            projectController.runCalculation();

            jalvazo.run.RunningNode projectNode = RunningManager.getInstance().getNode(project);
            boolean calculating = projectNode != null;
            calculating = calculating || CalculationsStatus.manyqeIsCalculating(project);

            // When it runs, the project goes offline if it can, the result view opens later, and
            // the QE flags become posted and not downloaded before being saved. Otherwise the tab
            // is hidden and the grand project shown.
            if (calculating) {
                if (project.canGoOffline()) {
                    project.goOffline();
                }

                Platform.runLater(() -> {
                    projectController.showResult();
                });

                NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
                if (projectRandomGeometry != null) {
                    projectRandomGeometry.setPostedQEsCalculation(true);
                    projectRandomGeometry.setDownloadedAllQEs(false);

                    if (this.nmdProject != null) {
                        this.nmdProject.saveProperty();
                    }
                }

            } else {
                this.mainController.hideProject(project);
                if (this.nmdProject != null) {
                    this.mainController.showGrandProject(this.nmdProject);
                }
            }
        });
    }

    private void statusOfQeRunButton() {
        statusOfQeRunButton(null);
    }

    /**
     * Enabled only once geometries exist. When enabled, it is red if never posted, plain while
     * running or after finishing, and red again if posted with neither.
     */
    private void statusOfQeRunButton(Boolean hasCalcedObj) {
        if (this.qeRunButton == null) {
            return;
        }
        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        boolean generated = projectRandomGeometry == null ? false : projectRandomGeometry.isGenerated();

        if (generated) {
            this.qeRunButton.setDisable(false);
        } else {
            this.qeRunButton.setDisable(true);
        }

        if (this.qeRunButton.isDisable()) {
            updateOperationButton(this.qeRunButton, SVGData.RUN, null);
        } else {
            boolean postedCalculation = projectRandomGeometry == null ? false : projectRandomGeometry.isPostedQEsCalculation();
            Project project = this.randomGeometry.getProject();
            boolean calculating = CalculationsStatus.manyqeIsCalculating(project);
            boolean hasCalculated = hasCalcedObj != null ? hasCalcedObj.booleanValue() : CalculationsStatus.manyqeHasCalculated(project);

            if (!postedCalculation) {
                updateOperationButton(this.qeRunButton, SVGData.RUN, ERROR_STYLE_OPRT);
            } else if (calculating || hasCalculated) {
                updateOperationButton(this.qeRunButton, SVGData.RUN, null);
            } else {
                updateOperationButton(this.qeRunButton, SVGData.RUN, ERROR_STYLE_OPRT);
            }
        }
    }

    private void setupQeResultButton() {
        if (this.qeResultButton == null) {
            return;
        }

        setupOperationButton(this.qeResultButton, SVGData.RESULT);
        statusOfQeResultButton();

        // Always opens the ManyQE tab with results, passing the settings object along.
        this.qeResultButton.setOnAction((event) -> {
            openProjectTab(ProjectMode.ManyQE, true);
        });
    }

    private void statusOfQeResultButton() {
        statusOfQeResultButton(null);
    }

    /**
     * Needs both the generated and the posted flags to be enabled. After that, it stays red until
     * the ManyQE calculation is reported as finished.
     */
    private void statusOfQeResultButton(Boolean hasCalcedObj) {
        if (this.qeResultButton == null) {
            return;
        }
        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        boolean generated = projectRandomGeometry == null ? false : projectRandomGeometry.isGenerated();
        boolean postedCalculation = projectRandomGeometry == null ? false : projectRandomGeometry.isPostedQEsCalculation();

        if (generated && postedCalculation) {
            this.qeResultButton.setDisable(false);
        } else {
            this.qeResultButton.setDisable(true);
        }

        if (this.qeResultButton.isDisable()) {
            updateOperationButton(this.qeResultButton, SVGData.RESULT, null);
        } else {
            Project project = this.randomGeometry.getProject();
            boolean hasCalculated = hasCalcedObj != null ? hasCalcedObj.booleanValue() : CalculationsStatus.manyqeHasCalculated(project);

            if (hasCalculated) {
                updateOperationButton(this.qeResultButton, SVGData.RESULT, null);
            } else {
                updateOperationButton(this.qeResultButton, SVGData.RESULT, ERROR_STYLE_OPRT);
            }
        }
    }

    /**
     * Opens the tab for the given mode through a new TabsOperator, using the sample geometry's
     * project as reference. Only ManyQE also gets the settings object. Returns the opened project,
     * or null when the controller, model or project is missing or the mode is not handled.
     */
    private Project openProjectTab(ProjectMode projectMode, boolean withResult) {
        if (this.mainController == null) {
            return null;
        }
        if (this.randomGeometry == null) {
            return null;
        }

        Project project = this.randomGeometry.getProject();
        if (project == null) {
            return null;
        }

        SampleGeometry sampleGeometry = this.randomGeometry.getSampleGeometry();
        Project refProject = sampleGeometry == null ? null : sampleGeometry.getProject();

        TabsOperator tabsOperator = new TabsOperator(this.mainController, this.nmdProject);
        if (projectMode == ProjectMode.LAMMPS) {
            return tabsOperator.openLammpsTab(project, refProject, withResult);
        } else if (projectMode == ProjectMode.NNMetropolis) {
            return tabsOperator.openMetropolisTab(project, refProject, withResult);
        } else if (projectMode == ProjectMode.SLHMC) {
            return tabsOperator.openSlhmcTab(project, refProject, withResult);
        } else if (projectMode == ProjectMode.ManyQE) {
            NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
            return tabsOperator.openManyQETab(project, refProject, projectRandomGeometry, withResult);
        }

        return null;
    }

    /**
     * Copies five NNP files (data, data E, data Q, gdist, classical) from the NNP project's
     * directory into the Metropolis project's directory. It returns false early when either
     * project or directory is missing.
     */
    private boolean importNNPtoMetropolis(Project dstProject) {
        NNMProject nnmProject = dstProject == null ? null : dstProject.getNNMProject();
        if (nnmProject == null) {
            return false;
        }

        Project srcProject = this.nmdProject == null ? null : this.nmdProject.getNNPProject();
        NNPProject nnpProject = srcProject == null ? null : srcProject.getNNPProject();
        if (nnpProject == null) {
            return false;
        }

        File dstDirectory = nnmProject.getDirectory();
        try {
            if (dstDirectory == null || !dstDirectory.isDirectory()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        File srcDirectory = nnpProject.getDirectory();
        try {
            if (srcDirectory == null || !srcDirectory.isDirectory()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        File dataFile = new File(srcDirectory, nnpProject.getDataFileName());
        File dataEFile = new File(srcDirectory, nnpProject.getDataEFileName());
        File dataQFile = new File(srcDirectory, nnpProject.getDataQFileName());
        File gdistFile = new File(srcDirectory, nnpProject.getGdistFileName());
        File classicalFile = new File(srcDirectory, nnpProject.getClassicalFileName());

        File[] files = {dataFile, dataEFile, dataQFile, gdistFile, classicalFile};
        SSHServer sshServer = srcProject.getRemoteSSHServer();
        String srcDirectoryPathForRemote = srcProject.getDirectoryPathForRemote();

        boolean copied = false;
        // Each file goes through FiloideFactory with the source project's SSH server and remote
        // directory, and the returned file is used when there is one. The loop succeeds if at
        // least one copy succeeds.
        for (File file : files) {
            TrackedFile fileTracked = new TrackedFile(file);
            fileTracked.setParentForRemote(srcDirectoryPathForRemote);

            Filoide filoide = FiloideFactory.getInstance().getFiloide(fileTracked, sshServer);
            file = filoide == null ? file : filoide.getFile();

            if (file == null) {
                continue;
            }

            boolean fileCopied = FileTools.copyAllFiles(file, dstDirectory);
            copied = copied || fileCopied;
        }

        // The final check requires the local data file to exist, so copying only the other four
        // files still returns false.
        try {
            if (copied && !dataFile.isFile()) {
                copied = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            copied = false;
        }

        return copied;
    }

    /**
     * Shared keys for the combo and fields. Enter expands a collapsed pane and is always consumed.
     * Escape returns focus to the title pane on the next pulse.
     */
    private void setupControlNode(Node node) {
        if (node == null) {
            return;
        }

        node.setOnKeyPressed((event) -> {
            if (event == null) {
                return;
            }

            if (event.getCode() == KeyCode.ENTER) {
                if (this.randomPane != null && !this.randomPane.isExpanded()) {
                    this.randomPane.setExpanded(true);
                }
                event.consume();
            } else if (event.getCode() == KeyCode.ESCAPE) {
                Platform.runLater(() -> {
                    if (this.randomPane != null) {
                        this.randomPane.requestFocus();
                    }
                });
                event.consume();
            }
        });
    }

    /**
     * Short-text buttons get a trailing space so their label stands apart from the icon on the
     * right. The initial draw uses no error style.
     */
    private void setupCalculatorButton(Button button, SVGData svgData, boolean longText) {
        if (button == null) {
            return;
        }

        if (!longText) {
            String text = button.getText();
            if (text != null) {
                button.setText(new StringBuilder(text).append(" ").toString());
            }
        }

        updateCalculatorButton(button, svgData, null, longText);
        button.setContentDisplay(ContentDisplay.RIGHT);
        button.getStyleClass().add(OPRT_GRAPHIC_CLASS);
    }

    /**
     * With long text, the small font is joined to the given style, so an error becomes the red
     * string, then ";", then the font size. The same style colors the SVG graphic. The graphic is
     * replaced only when SVGLibrary returns one.
     */
    private void updateCalculatorButton(Button button, SVGData svgData, String style, boolean longText) {
        if (button == null) {
            return;
        }

        if (longText) {
            if (style == null) {
                style = SMALL_TEXT_STYLE;
            } else {
                style = new StringBuilder(style).append(";").append(SMALL_TEXT_STYLE).toString();
            }
        }
        button.setStyle(style);

        Node graphic = null;
        if (svgData != null) {
            graphic = SVGLibrary.getGraphic(svgData, OPRT_GRAPHIC_SIZE, style, OPRT_GRAPHIC_CLASS);
        }
        if (graphic != null) {
            button.setGraphic(graphic);
        }
    }

    /**
     * Operation buttons get a leading space and left alignment, so the icon added by
     * updateOperationButton sits in front of the text.
     */
    private void setupOperationButton(Button button, SVGData svgData) {
        if (button == null) {
            return;
        }

        String text = button.getText();
        if (text != null) {
            button.setText(new StringBuilder(" ").append(text).toString());
        }

        updateOperationButton(button, svgData, null);
        button.setAlignment(Pos.CENTER_LEFT);
        button.getStyleClass().add(OPRT_GRAPHIC_CLASS);
    }

    /**
     * A null style clears an earlier error color. Each call wraps a new icon in a new BorderPane
     * with a left margin of OPRT_GRAPHIC_INSET.
     */
    private void updateOperationButton(Button button, SVGData svgData, String style) {
        if (button == null) {
            return;
        }

        button.setStyle(style);

        Node graphic = null;
        if (svgData != null) {
            graphic = SVGLibrary.getGraphic(svgData, OPRT_GRAPHIC_SIZE, style, OPRT_GRAPHIC_CLASS);
        }
        if (graphic != null) {
            BorderPane.setMargin(graphic, new Insets(0, 0, 0, OPRT_GRAPHIC_INSET));
            graphic = new BorderPane(graphic);
            button.setGraphic(graphic);
        }
    }
}
