/*
 * Modal dialog that asks for the fraction of geometries to keep as training data and returns it as
 * a Double. The constructor builds the pane and loads NNPFXSplitterDialog.fxml with this object as
 * controller, which injects rateSlider and calls initialize; if loading fails, an error label
 * becomes the content and the slider stays null.
 */
package jalvazo.app.project.viewer.nnp;

import jalvazo.app.NLFXMain;
import jalvazo.com.ui.SliderTextEditor;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;

public final class NNPFXSplitterDialog extends Dialog<Double> implements Initializable {

    /**
     * Starting slider value, so by default 90% of geometries stay as training data.
     */
    private static final double INITIAL_RATE = 0.9;

    @FXML
    private Slider rateSlider;

    protected NNPFXSplitterDialog() {
        super();

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);

        NLFXMain.initializeDialogOwner(this);
        this.setResizable(false);
        this.setTitle("Split training data");
        dialogPane.setHeaderText("Set rate to split old training data into new training and testing data.");
        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Node node = null;
        try {
            node = this.createContent();
        } catch (Exception e) {
            node = new Label("ERROR: cannot show NNPFXSplitterDialog.");
            e.printStackTrace();
        }
        dialogPane.setContent(node);

        // OK maps to the clamped slider value; Cancel or closing maps to null, which showAndWait
        // returns as an empty Optional.
        this.setResultConverter(buttonType -> {
            if (ButtonType.OK.equals(buttonType)) {
                return this.getRateToSplit();
            } else {
                return null;
            }
        });
    }

    private Node createContent() throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NNPFXSplitterDialog.fxml"));
        // Must be set before load so the fx:id field and initialize are bound to this instance.
        fxmlLoader.setController(this);
        return fxmlLoader.load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupRateSlider();
    }

    private void setupRateSlider() {
        if (this.rateSlider == null) {
            return;
        }

        this.rateSlider.setValue(INITIAL_RATE);

        new SliderTextEditor(this.rateSlider, false).startTextEditor();

        // Deferred to a later turn of the JavaFX thread, because during FXML loading the slider is
        // not yet in a shown scene.
        Platform.runLater(() -> this.rateSlider.requestFocus());
    }

    /**
     * Returns -1.0 when the FXML failed to load, which FileSplitter treats like Cancel; otherwise
     * clamps to [0, 1], e.g. 1.3 gives 1.0.
     */
    private double getRateToSplit() {
        if (this.rateSlider == null) {
            return -1.0;
        }

        double rateToSplit = this.rateSlider.getValue();
        return Math.min(Math.max(0.0, rateToSplit), 1.0);
    }
}
